/*
 * Registers two TextView properties, text and textColor, with a binding registry. Each one has a
 * getter, a setter, and the matching TextView setter methods given to ProtocolBindings.setters.
 */
package com.apptimize;

import android.view.View;
import android.widget.TextView;

/**
 * The text and text colour of a TextView.
 */
public class TextViewBindings {

    public static void register(BindingRegistry registry) {
        registry.register(new ViewProperty<TextView, CharSequence, String>("text", TextView.class) {
            @Override
            public String getValue(View view) {
                CharSequence text = ((TextView) view).getText();
                // The CharSequence is flattened to a String, so styling spans are not reported. A
                // null text stays null.
                return text == null ? null : text.toString();
            }

            @Override
            public void setValue(View view, Object value) {
                ((TextView) view).setText(value == null ? null : value.toString());
            }
        }, ProtocolBindings.setters(TextView.class, "setText", CharSequence.class, TextView.BufferType.class));

        registry.register(new ViewProperty<TextView, Integer, Integer>("textColor", TextView.class) {
            @Override
            public Integer getValue(View view) {
                return ((TextView) view).getCurrentTextColor();
            }

            @Override
            public void setValue(View view, Object value) {
                // Any Number is accepted and truncated with intValue, for example a colour that
                // arrives from JSON as a long. Other types, including null, leave the colour
                // unchanged.
                if (value instanceof Number) {
                    ((TextView) view).setTextColor(((Number) value).intValue());
                }
            }
        }, ProtocolBindings.setters(TextView.class, "setTextColor", int.class));
    }
}
