/*
 * Static accessors that expose an ApptimizeVar's package-private fields to other SDK classes, plus
 * a value lookup through the shared core.
 */
package com.apptimize;

/**
 * Reads the state of an ApptimizeVar for the SDK.
 */
final class VariableAccess {
    private VariableAccess() {
    }

    static String getName(ApptimizeVar var) {
        return var.name;
    }

    static Object getDefaultValue(ApptimizeVar var) {
        return var.defaultValue;
    }

    static String getType(ApptimizeVar var) {
        return var.type;
    }

    static String getEnumType(ApptimizeVar var) {
        return var.enumType;
    }

    static <T> T getValue(ApptimizeVar<T> var) {
        // Read once into a local so the null check and the call see the same core; without a core
        // the default is returned.
        ApptimizeCore core = Apptimize.core;
        if (core == null) {
            return var.defaultValue;
        }
        return core.getVariable(var);
    }
}
