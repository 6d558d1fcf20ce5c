/*
 * Registers a "textSize" property for TextView. Reading divides the pixel size by the resources'
 * scaledDensity, so 42 px at 2.0 reads as 21.0. Writing sets the size in SP units.
 */
package com.apptimize;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * The properties that depend on the app's resources: a TextView's text size in scaled pixels.
 */
public class ResourceBindings {

    public static void register(BindingRegistry registry, final Resources resources) {
        registry.register(new ViewProperty<TextView, Float, Double>("textSize", TextView.class) {
            @Override
            public Double getValue(View view) {
                return (double) (((TextView) view).getTextSize() / resources.getDisplayMetrics().scaledDensity);
            }

            @Override
            public void setValue(View view, Object value) {
                // A value that is not a Number is ignored and leaves the text size unchanged.
                if (value instanceof Number) {
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, ((Number) value).floatValue());
                }
            }
        }, ProtocolBindings.setters(TextView.class, "setTextSize", int.class, float.class));
    }
}
