/*
 * Response callback that stores the connection passed to onSuccess in the shared AtomicReference.
 * The offline, not-modified and failure callbacks do nothing.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the connection of a successful (HTTP 200) upload; any other outcome leaves it null.
 */
class ResponseHolder implements ResponseCallback<Void> {
    final ApiClient this$0;
    final AtomicReference<HttpURLConnection> connection;

    ResponseHolder(ApiClient outer, AtomicReference<HttpURLConnection> connection) {
        this.this$0 = outer;
        this.connection = connection;
    }

    @Override
    public void onOffline() {
    }

    @Override
    public void onNotModified() {
    }

    @Override
    public void onSuccess(Void response, HttpURLConnection connection) {
        // Only the reference is kept; per ResponseCallback, the connection is disconnected once
        // this returns.
        this.connection.set(connection);
    }

    @Override
    public void onFailure() {
    }
}
