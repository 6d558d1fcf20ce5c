package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of the wall clock going back: the event time the log expected next and the new wall time.
 */
class SequenceRequest extends BaseRequest {
    private final long expectedTime;
    private final long newTime;

    public static SequenceBuilder create() {
        return new SequenceBuilder() {
            @Override
            protected SequenceBuilder self() {
                return this;
            }
        };
    }

    protected SequenceRequest(SequenceBuilder<?> builder) {
        super(builder);
        this.expectedTime = SequenceBuilder._access$1800(builder);
        this.newTime = SequenceBuilder._access$1900(builder);
    }

    @Override
    int getKind() {
        return 7;
    }

    @Override
    String getName() {
        return "clockChange";
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("expectedTime", expectedTime);
        json.put("newTime", newTime);
    }
}
