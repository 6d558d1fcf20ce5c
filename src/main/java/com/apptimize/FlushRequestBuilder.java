/*
 * Identifies itself with kind 10 and the name "flush". writeFields adds nothing, so the JSON holds
 * only what the BaseRequest side writes. create starts from a SimpleQueryBuilder given null.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Flush marker record; it carries only the common fields.
 */
class FlushRequestBuilder extends BaseRequest {

    public static QueryBase<?> create() {
        return new SimpleQueryBuilder(null);
    }

    protected FlushRequestBuilder(QueryBase<?> builder) {
        super(builder);
    }

    @Override
    int getKind() {
        return 10;
    }

    @Override
    String getName() {
        return "flush";
    }

    @Override
    protected void writeFields(JSONObject json) {
    }
}
