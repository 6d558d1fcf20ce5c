package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config sync: fetches the app's configuration metadata now and then every poll interval
 * (backing off after a failure), keeps the latest one and its ETag, hands a new config to the
 * experiment engine and opens the startup gate after the first answer. Each answer comes back
 * through a {@link MetadataResponseHandler}. reset() forgets the ETag and syncs at once.
 */
final class SyncTaskFactory implements StateManager {
    static final String TAG = SyncTaskFactory.class.getSimpleName();
    static final long DEFAULT_POLL_MS = 15 * 60 * 1000L;
    static final long DEFAULT_BACKOFF_MS = 60 * 1000L;

    final ApiClient api;
    final ExperimentManager manager;
    final Properties properties;
    final AtomicReference<JSONObject> metadata;
    final Apptimize.StartupGate gate;
    final AtomicReference<String> etag;
    final BuildInfo buildInfo;
    final ClientEnvironment environment;
    final boolean debug;
    private ScheduledFuture<?> next;

    private SyncTaskFactory(ApiClient api, ExperimentManager manager, Properties properties, AtomicReference<JSONObject> metadata,
                            Apptimize.StartupGate gate, AtomicReference<String> etag, BuildInfo buildInfo,
                            ClientEnvironment environment, boolean debug) {
        this.api = api;
        this.manager = manager;
        this.properties = properties;
        this.metadata = metadata;
        this.gate = gate;
        this.etag = etag;
        this.buildInfo = buildInfo;
        this.environment = environment;
        this.debug = debug;
    }

    static StateManager create(ApiClient api, ExperimentManager manager, Properties properties, AtomicReference<JSONObject> metadata,
                               Apptimize.StartupGate gate, AtomicReference<String> etag, BuildInfo buildInfo,
                               ClientEnvironment environment, boolean debug) {
        SyncTaskFactory task = new SyncTaskFactory(api, manager, properties, metadata, gate, etag, buildInfo, environment, debug);
        task.schedule(0);
        return task;
    }

    @Override
    public void reset() {
        etag.set(null);
        schedule(0);
    }

    private synchronized void schedule(long delayMs) {
        if (next != null) {
            next.cancel(false);
        }
        next = ExecutorHolder.scheduled.schedule(new Runnable() {
            public void run() {
                sync();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    void sync() {
        String endpoint;
        try {
            endpoint = ApptimizeCore.getEndpoint(properties);
        } catch (ApptimizeException e) {
            ApptimizeLog.logErrorRemote(TAG, "invalid endpoint property", e);
            endpoint = null;
        }
        if (endpoint == null && DebugFlags.hostOverride != null) {
            endpoint = DebugFlags.hostOverride + "/v1/config/";
        }
        if (endpoint == null) {
            // The default server's address is not known here: without a setting there is nothing to fetch.
            handleFailure();
            return;
        }
        api.fetchJson(endpoint, etag.get(), new MetadataResponseHandler(this, new AtomicBoolean(), endpoint));
    }

    private long interval(boolean failed) {
        try {
            Long ms = failed ? ApptimizeCore.getBackoffIntervalMs(properties) : ApptimizeCore.getPollIntervalMs(properties);
            if (ms != null) {
                return ms;
            }
        } catch (ApptimizeException e) {
            ApptimizeLog.logErrorRemote(TAG, "invalid interval property", e);
        }
        return failed ? DEFAULT_BACKOFF_MS : DEFAULT_POLL_MS;
    }

    void handleEmptyResponse() {
        schedule(interval(true));
    }

    void handleNotModified() {
        gate.markReady();
        schedule(interval(false));
    }

    void handleResponse(JSONObject response, HttpURLConnection connection, String url) {
        etag.set(connection.getHeaderField("ETag"));
        metadata.set(response);
        try {
            // the config is kept for this install's id, the one id that the start holds for the user
            manager.trackEventWithValue(EventRequest.fromJson(response, environment), manager.getDeviceId(), manager.getDeviceId());
        } catch (JSONException e) {
            ApptimizeLog.logErrorRemote(TAG, "invalid config from " + url, e);
        }
        gate.markReady();
        schedule(interval(false));
        Apptimize.stateStore.applyConfig(response);
    }

    void handleFailure() {
        schedule(interval(true));
    }
}
