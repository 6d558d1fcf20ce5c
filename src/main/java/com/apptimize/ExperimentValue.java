/*
 * Represents a value with its type name and a flag telling whether the default is used, and
 * converts it to and from JSON. toJson writes the type, the value and usesDefault. fromJson reads
 * them back and dispatches on the type: TestExperiment.TYPE goes to TestExperiment.fromJson,
 * "string" builds an ExperimentStringValue, and any other type builds a plain ExperimentValue.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value a variable (or code block) takes in the current configuration, with its type name.
 * toJson() and fromJson() use the plain keys below; fromJson picks the kind by the type name.
 */
public class ExperimentValue {
    static final String KEY_TYPE = "type";
    static final String KEY_VALUE = "value";
    static final String KEY_USES_DEFAULT = "usesDefault";

    private String type;
    private Object value;
    private boolean usesDefault;

    public ExperimentValue() {
    }

    ExperimentValue(String type, Object value, boolean usesDefault) {
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    public String getType() {
        return type;
    }

    public boolean usesDefaultValue() {
        return usesDefault;
    }

    public Object getValue() {
        return value;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_TYPE, getType());
        // A null value is written as JSONObject.NULL, so the "value" key is always present. Other
        // values go through JSONObject.wrap, which turns collections and maps into JSON arrays and
        // objects.
        json.put(KEY_VALUE, getValue() == null ? JSONObject.NULL : JSONObject.wrap(getValue()));
        json.put(KEY_USES_DEFAULT, usesDefaultValue());
        return json;
    }

    public static ExperimentValue fromJson(JSONObject json) throws JSONException {
        String type = json.getString(KEY_TYPE);
        // isNull is true both for a missing key and for JSON null, so either reads as a null
        // value.
        Object value = json.isNull(KEY_VALUE) ? null : json.get(KEY_VALUE);
        // usesDefault is false when the key is absent.
        boolean usesDefault = json.optBoolean(KEY_USES_DEFAULT, false);
        if (TestExperiment.TYPE.equals(type)) {
            return TestExperiment.fromJson(json, usesDefault);
        }
        if (ExperimentStringValue.TYPE.equals(type)) {
            // Any non-null value is turned into its string form; for example, the number 5 becomes
            // "5".
            return new ExperimentStringValue(value == null ? null : value.toString(),
                    json.isNull(ExperimentStringValue.KEY_ENUM_TYPE) ? null : json.getString(ExperimentStringValue.KEY_ENUM_TYPE),
                    usesDefault);
        }
        return new ExperimentValue(type, value, usesDefault);
    }
}
