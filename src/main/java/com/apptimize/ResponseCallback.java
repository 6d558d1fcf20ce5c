package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Outcome of one {@link ApiClient} request.
 *
 * @param <T> the parsed response type
 */
interface ResponseCallback<T> {
    /** The device is offline; no request was made. */
    void onOffline();

    /** HTTP 304: the resource did not change since the given ETag. */
    void onNotModified();

    /** HTTP 200 with the parsed body; the connection is disconnected after this returns. */
    void onSuccess(T response, HttpURLConnection connection);

    /** Any other status or an I/O error. */
    void onFailure();
}
