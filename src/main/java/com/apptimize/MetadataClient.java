package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Downloads the metadata JSON with {@link ApiClient#fetchJson}, sending the ETag of the last
 * download so that an unchanged resource is answered with 304.
 */
class MetadataClient {
    static final String TAG = MetadataClient.class.getSimpleName();
    static final String ETAG_HEADER = "ETag";

    private final ApiClient api;
    private String etag;
    private JSONObject metadata;
    private String urlsHash;

    MetadataClient(ApiClient api) {
        this.api = api;
    }

    /**
     * @return true if the metadata is current (downloaded, not modified, or offline)
     */
    synchronized boolean fetch(String urlPrefix, String urlsHash) {
        AtomicBoolean success = new AtomicBoolean(false);
        api.fetchJson(urlPrefix, etag, new MetadataResponseHandler(this, success, urlsHash));
        return success.get();
    }

    synchronized JSONObject getMetadata() {
        return metadata;
    }

    synchronized String getUrlsHash() {
        return urlsHash;
    }

    synchronized void handleResponse(JSONObject json, HttpURLConnection connection, String urlsHash) {
        this.metadata = json;
        this.urlsHash = urlsHash;
        this.etag = connection.getHeaderField(ETAG_HEADER);
    }

    void handleFailure() {
        ApptimizeLog.logWarning(TAG, "Metadata download failed");
    }

    void handleNotModified() {
        ApptimizeLog.logDebug(TAG, "Metadata not modified");
    }

    void handleEmptyResponse() {
        ApptimizeLog.logDebug(TAG, "Offline; metadata not downloaded");
    }
}
