/*
 * Serializes a revision number and an optional set of experiment ids, both read from a
 * PagingBuilder, as a request of kind 5 named revision. The revision is always written, -1
 * included.
 */
package com.apptimize;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of a config revision (-1 when none) and the experiment ids that go with it.
 */
class PagingRequest extends BaseRequest {
    private final int revision;
    private final Set<Long> ids;

    public static PagingBuilder<?> create() {
        return new PagingRequestBuilder();
    }

    @SuppressWarnings("unchecked")
    protected PagingRequest(PagingBuilder<?> builder) {
        super(builder);
        this.revision = PagingBuilder._access$1600(builder);
        this.ids = PagingBuilder._access$1700(builder);
    }

    @Override
    int getKind() {
        return 5;
    }

    @Override
    String getName() {
        return "revision";
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("revision", revision);
        // ids is written only when set, so a null set omits the ids key while an empty set writes
        // an empty array.
        if (ids != null) {
            json.put("ids", new JSONArray(ids));
        }
    }
}
