/*
 * Resolves a named attribute from an EvalContext, looking in its values map first and then its
 * extras, and writes itself to JSON under the attribute key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Value source: a named attribute, from the user attributes, else the default attributes.
class LiteralCondition extends ValueSource {
    private static final String TAG = LiteralCondition.class.getSimpleName();

    private final String key;

    LiteralCondition(String key) {
        super(null);
        this.key = key;
    }

    @Override
    public Object resolve(EvalContext context) {
        // containsKey is used rather than a null check, so a key present with a null value returns
        // null instead of falling through to the extras.
        if (context.getValues().containsKey(key)) {
            return context.getValues().get(key);
        }
        return context.getExtras().get(key);
    }

    @Override
    public void writeTo(JSONObject json) {
        try {
            json.put("attribute", key);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void logMissing() {
        ApptimizeLog.logInfo(TAG, "No value for attribute " + key);
    }
}
