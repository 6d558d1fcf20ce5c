package com.apptimize;

// A boxed integer value, the typed side of IntegerBoxConverter.
public class IntegerHolder {
    private final String name;
    private final Integer value;

    public IntegerHolder(String name, Integer value) {
        this.name = name;
        this.value = value;
    }

    public Integer getValue() {
        return this.value;
    }
}
