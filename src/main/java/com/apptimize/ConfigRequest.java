package com.apptimize;

import java.io.InputStream;

/**
 * Upload request of {@link ApiClient#sendRequest(String, String)}: POSTs the body; the response
 * body is not read.
 */
class ConfigRequest extends ResponseParser<Void> {

    ConfigRequest(ApiClient outer, String url, String body) {
        super(outer, null);
        this.url = url;
        this.body = body;
        this.name = "upload";
    }

    @Override
    Void parse(InputStream stream) {
        return null;
    }
}
