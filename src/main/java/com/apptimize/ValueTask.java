package com.apptimize;

/**
 * A task that sets a value of a named value type; image-typed values hold the image URI.
 */
class ValueTask extends Task {
    private final String typeName;
    private final Object value;

    ValueTask(String typeName, Object value) {
        this.typeName = typeName;
        this.value = value;
    }

    String getTypeName() {
        return this.typeName;
    }

    Object getValue() {
        return this.value;
    }
}
