package com.apptimize;

/**
 * A dynamic variable: a named value with a default that experiments can override.
 * Each variable registers itself so the dashboard can list it.
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final String enumType;
    final T defaultValue;

    public ApptimizeVar(String name, String type, String enumType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.enumType = enumType;
        this.defaultValue = defaultValue;
        VariableRegistry.register(name, this);
    }

    // the value for this user: the experiment's value once the SDK has started, else the default
    public T value() {
        return VariableAccess.getValue(this);
    }
}
