package com.apptimize;

import org.json.JSONObject;

// A value that is resolved against an EvalContext.
abstract class ValueSource {

    private ValueSource() {}

    public abstract Object get(EvalContext evalContext);
    public boolean isDynamic(EvalContext evalContext) {
        return false;
    }
    public abstract void load(JSONObject json);
    public abstract void reset();

    ValueSource(ValueSourceAccessTag tag) {
        this();
    }

}
