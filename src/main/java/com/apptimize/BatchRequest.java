package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marker recorded when the event log holds the maximum number of pending events: further
 * requests are dropped until an upload succeeds.
 */
class BatchRequest extends BaseRequest {
    private final int size;

    public static BatchBuilder create() {
        return new SimpleCountBuilder(null);
    }

    protected BatchRequest(BatchBuilder<?> builder) {
        super(builder);
        this.size = BatchBuilder._access$1200(builder);
    }

    @Override
    int getKind() {
        return 12;
    }

    @Override
    String getName() {
        return "batch";
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("size", size);
    }
}
