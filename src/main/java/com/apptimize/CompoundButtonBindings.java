/*
 * Registers a "checked" property for CompoundButton views, read through isChecked and paired with
 * the setChecked setter.
 */
package com.apptimize;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Whether a check box, switch or radio button is checked.
 */
public class CompoundButtonBindings {

    public static void register(BindingRegistry registry) {
        registry.register(new ViewProperty<CompoundButton, Boolean, Boolean>("checked", CompoundButton.class) {
            @Override
            public Boolean getValue(View view) {
                return ((CompoundButton) view).isChecked();
            }

            // Only Boolean.TRUE checks the button; null or any other value unchecks it.
            @Override
            public void setValue(View view, Object value) {
                ((CompoundButton) view).setChecked(Boolean.TRUE.equals(value));
            }
        }, ProtocolBindings.setters(CompoundButton.class, "setChecked", boolean.class));
    }
}
