package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * POST request of {@link ApiClient#postJson}: the answer is a JSON object (null if malformed).
 */
class PostRequest extends ResponseParser<JSONObject> {

    PostRequest(ApiClient outer, String url, String body) {
        super(outer, null);
        this.url = url;
        this.body = body;
        this.name = "post";
    }

    @Override
    JSONObject parse(InputStream stream) {
        return ApiClient.access$500(this$0, stream);
    }
}
