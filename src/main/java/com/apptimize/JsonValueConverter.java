package com.apptimize;

import org.json.JSONObject;

public class JsonValueConverter implements ValueHandler<Object, JsonValue> {
    @Override
    public Object toJson(JsonValue value) {
        return JSONObject.NULL;
    }

    @Override
    public JsonValue fromJson(Object json) {
        return new JsonValue();
    }

    @Override
    public Class<Object> getJsonType() {
        return Object.class;
    }

    @Override
    public Class<JsonValue> getValueType() {
        return JsonValue.class;
    }
}
