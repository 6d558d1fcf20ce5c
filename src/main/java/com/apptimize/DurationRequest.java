/*
 * Heartbeat record for one experiment. create() returns an anonymous builder whose self() returns
 * itself, the constructor copies the experiment id out of that builder, and writeFields adds the
 * id to the payload.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Participation record (heartbeat) of one experiment.
 */
class DurationRequest extends BaseRequest {
    private final long experimentId;

    public static DurationQueryBuilder<?> create() {
        return new DurationQueryBuilder() {
            @Override
            protected DurationQueryBuilder self() {
                return this;
            }
        };
    }

    protected DurationRequest(DurationQueryBuilder<?> builder) {
        super(builder);
        this.experimentId = DurationQueryBuilder._access$1400(builder);
    }

    @Override
    int getKind() {
        return 3;
    }

    @Override
    String getName() {
        return "heartbeat";
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("experimentId", experimentId);
    }
}
