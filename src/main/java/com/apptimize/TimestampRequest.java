/*
 * Receipt request built from a TimestampBuilder. The constructor copies the server time and the
 * first and last values, and writeFields puts them under serverTime, firstSequence and
 * lastSequence.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload receipt: the server's date (-1 if unknown) and the sequence numbers of the first and last
 * uploaded events.
 */
class TimestampRequest extends BaseRequest {
    private final long serverTime;
    private final long firstSequence;
    private final long lastSequence;

    public static TimestampBuilder create() {
        // An anonymous subclass supplies self(), because TimestampBuilder is abstract. The builder
        // is raw-typed.
        return new TimestampBuilder() {
            @Override
            protected TimestampBuilder self() {
                return this;
            }
        };
    }

    protected TimestampRequest(TimestampBuilder<?> builder) {
        super(builder);
        this.serverTime = TimestampBuilder._access$2000(builder);
        this.firstSequence = TimestampBuilder._access$2100(builder);
        this.lastSequence = TimestampBuilder._access$2200(builder);
    }

    @Override
    int getKind() {
        return 8;
    }

    @Override
    String getName() {
        return "serverTime";
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        // Fields are written as longs, so a builder value that was never set is written as 0.
        json.put("serverTime", serverTime);
        json.put("firstSequence", firstSequence);
        json.put("lastSequence", lastSequence);
    }
}
