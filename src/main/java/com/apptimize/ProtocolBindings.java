/*
 * Registers a "visibility" property for every View. It maps the visibility ints to the strings
 * visible, invisible and gone and back again, and pairs the property with the reflected
 * setVisibility setter. setters resolves a public method by name and parameter types. It returns
 * that method in a one-element array, or logs a warning and returns an empty array when the lookup
 * fails, so registration never throws for a missing method.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * The properties every view has: its visibility. Also the setter lookup the other bindings use.
 */
public class ProtocolBindings {
    static final String TAG = ProtocolBindings.class.getSimpleName();
    static final String VISIBLE = "visible";
    static final String INVISIBLE = "invisible";
    static final String GONE = "gone";

    public static void register(BindingRegistry registry) {
        registry.register(new ViewProperty<View, Integer, String>("visibility", View.class) {
            @Override
            public String getValue(View view) {
                switch (view.getVisibility()) {
                    case View.INVISIBLE:
                        return INVISIBLE;
                    case View.GONE:
                        return GONE;
                    // VISIBLE, and any int other than INVISIBLE or GONE, reads as "visible".
                    default:
                        return VISIBLE;
                }
            }

            @Override
            public void setValue(View view, Object value) {
                if (INVISIBLE.equals(value)) {
                    view.setVisibility(View.INVISIBLE);
                } else if (GONE.equals(value)) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }, setters(View.class, "setVisibility", int.class));
    }

    /**
     * @return The public method of that signature (none if the class lacks it)
     */
    static Method[] setters(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            // getMethod finds only public methods, including inherited ones.
            return new Method[] {cls.getMethod(name, parameterTypes)};
        } catch (NoSuchMethodException e) {
            ApptimizeLog.logWarning(TAG, "No setter " + name + " on " + cls.getName(), e);
            return new Method[0];
        }
    }
}
