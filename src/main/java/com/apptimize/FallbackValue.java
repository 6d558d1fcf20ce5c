package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A default value of a variable, used while the user is not in an experiment that sets it.
 * Wraps the parsed value.
 */
public class FallbackValue extends ExperimentValue {
    static final String KEY = "fallback";
    private final ExperimentValue value;

    public FallbackValue(ExperimentValue value) {
        this.value = value;
    }

    @Override
    public String getType() {
        return this.value.getType();
    }

    @Override
    public boolean usesDefaultValue() {
        return this.value.usesDefaultValue();
    }

    @Override
    public Object getValue() {
        return this.value.getValue();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY, this.value.toJson());
        return json;
    }
}
