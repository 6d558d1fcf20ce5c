/*
 * Event record for a custom event. The constructor copies the name and parameter map out of the
 * chain builder, and writeFields adds them to the JSON payload that BaseRequest builds.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of a custom (attribute) event: its name and parameters.
 */
class CustomEventBuilder extends BaseRequest {
    private final String eventName;
    private final Map<String, Object> params;

    public static BaseChainBuilder<?> create() {
        return new CustomEventChainBuilder();
    }

    @SuppressWarnings("unchecked")
    protected CustomEventBuilder(BaseChainBuilder<?> builder) {
        super(builder);
        this.eventName = BaseChainBuilder._access$900(builder);
        this.params = BaseChainBuilder._access$1000(builder);
    }

    @Override
    int getKind() {
        return 2;
    }

    @Override
    String getName() {
        return "customEvent";
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("name", eventName);
        // Parameters are optional: without a map the payload has no params key at all, rather than
        // a null one.
        if (params != null) {
            json.put("params", new JSONObject(params));
        }
    }
}
