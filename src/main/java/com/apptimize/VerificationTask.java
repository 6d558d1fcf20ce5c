/*
 * Runnable that checks a pairing token with the server and records the answer in a shared
 * AtomicBoolean. run builds the request URL from the debug host override, PATH and the token, and
 * passes this object to ApiClient as the callback; only onSuccess changes the flag, while offline
 * and failure are logged.
 */
package com.apptimize;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Asks the server whether the pairing token is valid; sets the flag when it is.
 */
final class VerificationTask implements Runnable, ResponseCallback<JSONObject> {
    static final String TAG = VerificationTask.class.getSimpleName();
    static final String PATH = "/v1/pairing/verify/";

    final String token;
    final ApiClient api;
    final Context context;
    final ClientEnvironment environment;
    final AtomicBoolean verified;

    VerificationTask(String token, ApiClient api, Context context, ClientEnvironment environment, AtomicBoolean verified) {
        this.token = token;
        this.api = api;
        this.context = context;
        this.environment = environment;
        this.verified = verified;
    }

    @Override
    public void run() {
        if (DebugFlags.hostOverride == null) {
            // The default server's address is not known here: the token stays unverified.
            onFailure();
            return;
        }
        // E.g. host h and token abc give h/v1/pairing/verify/abc/.
        api.fetchJson(DebugFlags.hostOverride + PATH + token + "/", null, this);
    }

    @Override
    public void onOffline() {
        ApptimizeLog.logDebug(TAG, "offline; pairing not verified");
    }

    @Override
    public void onNotModified() {
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection connection) {
        // A null response or a missing "verified" key sets false, which also clears an earlier
        // true.
        verified.set(response != null && response.optBoolean("verified", false));
    }

    @Override
    public void onFailure() {
        ApptimizeLog.logDebug(TAG, "pairing verification failed");
    }
}
