/*
 * Registers an alpha property for View that reads the opacity as a double and writes any Number as
 * a float, together with the setAlpha(float) setters from ProtocolBindings.
 */
package com.apptimize;

import android.view.View;

/**
 * The rendering properties of every view: its opacity.
 */
public class NativeViewBindings {

    public static void register(BindingRegistry registry) {
        registry.register(new ViewProperty<View, Float, Double>("alpha", View.class) {
            @Override
            public Double getValue(View view) {
                return (double) view.getAlpha();
            }

            @Override
            public void setValue(View view, Object value) {
                // Values that are not numbers are ignored.
                if (value instanceof Number) {
                    view.setAlpha(((Number) value).floatValue());
                }
            }
        }, ProtocolBindings.setters(View.class, "setAlpha", float.class));
    }
}
