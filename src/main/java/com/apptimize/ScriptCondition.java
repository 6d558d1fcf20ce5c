/*
 * Resolves a named value for condition evaluation by trying three places in order: the context's
 * values, then its extras, then Condition.accessLookup on the context's lookup. The first non-null
 * result wins and is returned as a string.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Value source: a version value (an attribute, else an environment value), compared as a version string.
class ScriptCondition extends ValueSource {
    private static final String TAG = ScriptCondition.class.getSimpleName();

    private final String script;

    ScriptCondition(String script) {
        super(null);
        this.script = script;
    }

    @Override
    public Object resolve(EvalContext context) {
        Object value = context.getValues().get(script);
        if (value == null) {
            value = context.getExtras().get(script);
        }
        if (value == null) {
            value = Condition.accessLookup(script, context.getLookup());
        }
        // Non-string values are converted with toString; for example, the number 3 becomes "3".
        return value == null ? null : value.toString();
    }

    @Override
    public boolean isPresent(EvalContext context) {
        return true;
    }

    @Override
    public void writeTo(JSONObject json) {
        try {
            json.put("script", script);
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked because writeTo declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void logMissing() {
        ApptimizeLog.logInfo(TAG, "No version value for " + script);
    }
}
