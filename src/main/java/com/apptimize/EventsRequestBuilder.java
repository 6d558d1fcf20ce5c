/*
 * Carries a list of Variant objects as a request record of kind 9 named "variants". The list is
 * taken from a PagingBase builder at construction, and writeFields serialises it with
 * Variant.toJsonArray.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of a list of variants (a view path).
 */
class EventsRequestBuilder extends BaseRequest {
    private final List<Variant> events;

    public static PagingBase<?> create() {
        // The builder handed out is a SimplePagingBuilder created with a null argument.
        return new SimplePagingBuilder(null);
    }

    @SuppressWarnings("unchecked")
    protected EventsRequestBuilder(PagingBase<?> builder) {
        super(builder);
        this.events = PagingBase._access$1100(builder);
    }

    @Override
    int getKind() {
        return 9;
    }

    @Override
    String getName() {
        return "variants";
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        // A null list writes no "variants" key at all.
        if (events != null) {
            json.put("variants", Variant.toJsonArray(events));
        }
    }
}
