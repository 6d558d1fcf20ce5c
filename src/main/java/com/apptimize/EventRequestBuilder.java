/*
 * Carries one tracked event as a request record. The constructor copies the name, kind and
 * parameter map out of a FluentBuilder, and writeFields puts them into a given JSONObject; the
 * record reports kind 1 and name "event".
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of a tracked event: its name, kind and parameters.
 */
class EventRequestBuilder extends BaseRequest {
    private final String eventName;
    private final EventType eventKind;
    private final Map<String, Object> params;

    /**
     * Starts a record with a new ChainedBuilder, typed only as FluentBuilder<?>.
     */
    public static FluentBuilder<?> create() {
        return new ChainedBuilder();
    }

    @SuppressWarnings("unchecked")
    protected EventRequestBuilder(FluentBuilder<?> builder) {
        super(builder);
        this.eventName = FluentBuilder._access$600(builder);
        this.eventKind = FluentBuilder._access$700(builder);
        this.params = FluentBuilder._access$800(builder);
    }

    @Override
    int getKind() {
        return 1;
    }

    @Override
    String getName() {
        return "event";
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("name", eventName);
        // The kind goes through String.valueOf, so a null kind is written as the text "null" and
        // does not throw.
        json.put("kind", String.valueOf(eventKind));
        // Params are optional: with no map the "params" key is left out, and otherwise the map is
        // wrapped in a new JSONObject.
        if (params != null) {
            json.put("params", new JSONObject(params));
        }
    }
}
