/*
 * Schedules event uploads on ExecutorHolder.scheduled and builds the upload request.
 * scheduleUpload folds repeated calls into one upload UPLOAD_DELAY_MS (15 s) later, and uploadNow
 * replaces any pending upload with an immediate one. Both do nothing until attach has supplied an
 * ExperimentManager, and nothing after shutdown. upload serialises the state, attributes, events
 * and drained log lines into one JSON body and posts it to the given endpoints.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the stored events and the user's state to the endpoints of the configuration:
 * soon after a change (scheduleUpload), at once (uploadNow), never after shutdown.
 */
final class SdkConfig {
    static final String TAG = SdkConfig.class.getSimpleName();
    static final long UPLOAD_DELAY_MS = 15000;

    final String appKey;
    final String userId;
    final ApiClient api;
    final BuildInfo buildInfo;
    final Properties properties;
    final ClientEnvironment environment;
    private ExperimentManager manager;
    private ScheduledFuture<?> pending;
    private boolean stopped;

    SdkConfig(String appKey, String userId, ApiClient api, BuildInfo buildInfo, Properties properties, ClientEnvironment environment) {
        this.appKey = appKey;
        this.userId = userId;
        this.api = api;
        this.buildInfo = buildInfo;
        this.properties = properties;
        this.environment = environment;
    }

    synchronized void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    synchronized void scheduleUpload() {
        // A pending future that has not finished absorbs the call, so a burst of changes yields
        // one upload 15 s after the first of them, not the last.
        if (stopped || manager == null || (pending != null && !pending.isDone())) {
            return;
        }
        pending = ExecutorHolder.scheduled.schedule(new Runnable() {
            public void run() {
                runUpload();
            }
        }, UPLOAD_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    synchronized void uploadNow() {
        if (stopped || manager == null) {
            return;
        }
        if (pending != null) {
            // cancel(false) leaves a run that has already started alone; the zero-delay task is
            // scheduled either way.
            pending.cancel(false);
        }
        pending = ExecutorHolder.scheduled.schedule(new Runnable() {
            public void run() {
                runUpload();
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    private void runUpload() {
        ExperimentManager target;
        // stopped is checked again because shutdown's cancel cannot stop a task that has already
        // started. uploadEvents runs outside the lock, so a long upload does not block the
        // synchronized methods.
        synchronized (this) {
            target = stopped ? null : manager;
        }
        if (target != null) {
            target.uploadEvents();
        }
    }

    // posts the state and events to the first endpoint that answers; null when none did
    HttpURLConnection upload(List endpoints, RootNode currentState, StateChange syncState, Map allAttributes,
                             Map attributes, long lastSyncTime, List pendingEvents, ExperimentState state) {
        String body;
        // Log lines are taken out of LogSink here and are given back only when no endpoint
        // answers.
        List<String> logs = LogSink.drain();
        try {
            JSONObject json = new JSONObject();
            json.put("appKey", appKey);
            json.put("userId", userId);
            // JSONObject.put removes a key when given plain null, so JSONObject.NULL keeps
            // buildName in the body as an explicit null.
            json.put("buildName", buildInfo.buildName == null ? JSONObject.NULL : buildInfo.buildName);
            json.put("configVersion", currentState.getVersion() == null ? JSONObject.NULL : currentState.getVersion());
            json.put("timestamp", syncState.getTimestamp());
            json.put("lastSyncTime", lastSyncTime);
            json.put("attributes", new JSONObject(attributes));
            json.put("allAttributes", new JSONObject(allAttributes));
            // Without an ExperimentState, the body still carries an empty enabledIds array.
            json.put("enabledIds", state == null ? new JSONArray() : new JSONArray(state.getEnabledIds()));
            json.put("events", new JSONArray(pendingEvents));
            json.put("logs", new JSONArray(logs));
            body = json.toString();
        } catch (JSONException e) {
            ApptimizeLog.logErrorRemote(TAG, "cannot build the upload", e);
            return null;
        }
        // Endpoints are tried in order; a null connection from sendRequest moves on to the next
        // endpoint.
        for (Object endpoint : endpoints) {
            HttpURLConnection connection = api.sendRequest(String.valueOf(endpoint), body);
            if (connection != null) {
                return connection;
            }
        }
        // kept for the next upload, as the event rows are
        LogSink.putBack(logs);
        return null;
    }

    synchronized void shutdown() {
        stopped = true;
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }
}
