/*
 * An acknowledgement request with kind 6 and the name "ack". Its only field is the set of
 * experiment ids, taken from an IdQueryBuilder at construction. create returns an anonymous
 * builder whose self() returns itself.
 */
package com.apptimize;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acknowledgement of the ids of the active experiments.
 */
class IdRequest extends BaseRequest {
    private final Set<Long> ids;

    public static IdQueryBuilder<?> create() {
        return new IdQueryBuilder() {
            @Override
            protected IdQueryBuilder self() {
                return this;
            }
        };
    }

    @SuppressWarnings("unchecked")
    protected IdRequest(IdQueryBuilder<?> builder) {
        super(builder);
        this.ids = IdQueryBuilder._access$2800(builder);
    }

    @Override
    int getKind() {
        return 6;
    }

    @Override
    String getName() {
        return "ack";
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        // When no ids were set, the "ids" key is left out entirely instead of being written as
        // null.
        if (ids != null) {
            json.put("ids", new JSONArray(ids));
        }
    }
}
