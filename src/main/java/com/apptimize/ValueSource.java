/*
 * Base type for values resolved against an EvalContext; subclasses supply resolution, JSON output
 * and missing-value logging, while isPresent answers false unless overridden.
 */
package com.apptimize;

import org.json.JSONObject;

// A value that is resolved against an EvalContext.
abstract class ValueSource {

    private ValueSource() {}

    public abstract Object resolve(EvalContext evalContext);
    public boolean isPresent(EvalContext evalContext) {
        return false;
    }
    public abstract void writeTo(JSONObject json);
    public abstract void logMissing();

    ValueSource(AccessTag tag) {
        this();
    }

}
