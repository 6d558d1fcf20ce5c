/*
 * Value handler that ignores its input: encoding any JsonValue yields JSONObject.NULL and decoding
 * any object yields a new JsonValue.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonValueConverter implements ValueHandler<Object, JsonValue> {
    @Override
    public Object encode(JsonValue value) {
        return JSONObject.NULL;
    }

    @Override
    public JsonValue decode(Object json) {
        return new JsonValue();
    }

    @Override
    public Class<Object> getEncodedType() {
        return Object.class;
    }

    @Override
    public Class<JsonValue> getDecodedType() {
        return JsonValue.class;
    }
}
