package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * One request of {@link ApiClient}: URL, name for the log, ETag to send (or null), body to POST
 * (or null for a GET), and the parser of the response body.
 *
 * @param <T> the parsed response type
 */
abstract class ResponseParser<T> {
    final ApiClient this$0;
    String url;
    String name;
    String etag;
    String body;

    ResponseParser(ApiClient outer, AccessTag tag) {
        this.this$0 = outer;
    }

    abstract T parse(InputStream stream) throws IOException;
}
