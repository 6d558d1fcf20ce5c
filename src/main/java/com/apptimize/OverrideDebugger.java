package com.apptimize;

import java.lang.reflect.Method;

/**
 * Debug trace of app calls to the setters of overridden properties.
 */
public class OverrideDebugger {
    static final String TAG = OverrideDebugger.class.getSimpleName();

    public static void record(final ViewProperty<?, ?, ?> property, final Method method) {
        ApptimizeLog.logDebug(OverrideDebugger.TAG, "Overridden property " + property.getName() + " set through "
                + method.getDeclaringClass().getName() + "." + method.getName());
    }
}
