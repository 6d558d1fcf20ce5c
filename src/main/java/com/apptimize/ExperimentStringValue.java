package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A string value; for an enum variable it also names the enum type it holds a constant of.
 */
public class ExperimentStringValue extends ExperimentValue {
    static final String TYPE = "string";
    static final String KEY_ENUM_TYPE = "enumType";

    private final String enumType;

    ExperimentStringValue(String value, String enumType, boolean usesDefault) {
        super(TYPE, value, usesDefault);
        this.enumType = enumType;
    }

    public String getEnumType() {
        return enumType;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put(KEY_ENUM_TYPE, enumType == null ? JSONObject.NULL : enumType);
        return json;
    }
}
