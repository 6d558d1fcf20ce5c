/*
 * Registers a "clickable" property for every View, read from isClickable and paired with the
 * setClickable setter.
 */
package com.apptimize;

import android.view.View;

/**
 * Whether a view reacts to clicks.
 */
public class ClickableBindings {

    public static void register(BindingRegistry registry) {
        registry.register(new ViewProperty<View, Boolean, Boolean>("clickable", View.class) {
            @Override
            public Boolean getValue(View view) {
                return view.isClickable();
            }

            @Override
            public void setValue(View view, Object value) {
                // Only Boolean.TRUE turns clicks on; null, false or any other object, even the
                // string "true", turns them off.
                view.setClickable(Boolean.TRUE.equals(value));
            }
        }, ProtocolBindings.setters(View.class, "setClickable", boolean.class));
    }
}
