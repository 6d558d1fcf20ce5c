package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a variable value from the JSON its toJson() wrote: a FallbackValue wraps the value it
 * defaults to; every other kind is read by ExperimentValue.fromJson.
 */
final class ValueParser {
    private ValueParser() {
    }

    static Object parse(JSONObject json, ClientEnvironment env) throws JSONException {
        if (json.has(FallbackValue.KEY)) {
            return new FallbackValue((ExperimentValue) parse(json.getJSONObject(FallbackValue.KEY), env));
        }
        return ExperimentValue.fromJson(json);
    }
}
