/*
 * Registers a "clipChildren" property for ViewGroup views, read with getClipChildren and written
 * with setClipChildren, along with ProtocolBindings setter details.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/**
 * Whether a view group clips its children to its bounds.
 */
public class ViewGroupBindings {

    public static void register(BindingRegistry registry) {
        registry.register(new ViewProperty<ViewGroup, Boolean, Boolean>("clipChildren", ViewGroup.class) {
            @Override
            public Boolean getValue(View view) {
                return ((ViewGroup) view).getClipChildren();
            }

            // Anything but Boolean.TRUE, including null or the string "true", turns clipping off.
            @Override
            public void setValue(View view, Object value) {
                ((ViewGroup) view).setClipChildren(Boolean.TRUE.equals(value));
            }
        }, ProtocolBindings.setters(ViewGroup.class, "setClipChildren", boolean.class));
    }
}
