/*
 * Relays the outcome of a metadata request to its SyncTaskFactory, passing the URL hash along on
 * success. The shared success flag is set for success, not-modified and offline outcomes before
 * forwarding, while onFailure forwards without touching it, so the flag keeps whatever value it
 * had.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class MetadataResponseHandler implements ResponseCallback<JSONObject> {
    final AtomicBoolean success;
    final String urlsHash;
    final SyncTaskFactory outer;

    MetadataResponseHandler(SyncTaskFactory session, AtomicBoolean success, String urlsHash) {
        this.outer = session;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(final JSONObject json, final HttpURLConnection conn) {
        this.success.set(true);
        this.outer.handleResponse(json, conn, this.urlsHash);
    }

    @Override
    public void onFailure() {
        this.outer.handleFailure();
    }

    @Override
    public void onNotModified() {
        this.success.set(true);
        this.outer.handleNotModified();
    }

    @Override
    public void onOffline() {
        this.success.set(true);
        this.outer.handleEmptyResponse();
    }
}
