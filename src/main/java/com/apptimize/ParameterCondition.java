/*
 * Value source that reads an environment value by its key from the evaluation context's lookup. It
 * writes itself to JSON as a "parameter" entry and logs at info level when no value is found.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Value source: an environment (device/app) value, looked up by key in the context's Lookup.
class ParameterCondition extends ValueSource {
    private static final String TAG = ParameterCondition.class.getSimpleName();

    private final String parameterKey;
    private final ClientEnvironment owner;

    ParameterCondition(String parameterKey, ClientEnvironment owner) {
        super(null);
        this.parameterKey = parameterKey;
        this.owner = owner;
    }

    @Override
    public Object resolve(EvalContext context) {
        // Condition.accessLookup does the lookup with the stored key, and its result is returned
        // without any conversion.
        return Condition.accessLookup(parameterKey, context.getLookup());
    }

    @Override
    public void writeTo(JSONObject json) {
        try {
            json.put("parameter", parameterKey);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so that writeTo needs no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void logMissing() {
        ApptimizeLog.logInfo(TAG, "No value for parameter " + parameterKey);
    }
}
