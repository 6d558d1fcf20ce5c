/*
 * Robolectric tests of the SDK's logging. They check which calls reach the Android log at a given
 * level, how remote messages ride in upload bodies until an upload succeeds, and how the local
 * state store logs with a key prefix once a config turns it on. The static start helper, also used
 * by DeviceStateTest, prepares a debuggable start with no network. setUp then clears ShadowLog and
 * drains LogSink so each test sees only its own messages. tearDown restores VERBOSE because the
 * logger belongs to the shared static environment.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Logging: the level filter, remote records handed to the uploader, LocalStateStore's log. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private Application app;

    static void start(Application app) throws Exception {
        // The shadow reports no active default network during the start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        // Binding port 0 and closing the socket gives a port that was free a moment ago; using it
        // as the ws host override means nothing answers there.
        try (ServerSocket free = new ServerSocket(0)) {
            DebugFlags.hostOverride = "ws://127.0.0.1:" + free.getLocalPort();
        }
        // the test app is a debug build (as its manifest would declare); FeatureFlags caches the answer per process
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Clearing the static debuggableCache field makes FeatureFlags read the flag set above,
        // not an answer cached by an earlier test in this process.
        java.lang.reflect.Field cache = FeatureFlags.class.getDeclaredField("debuggableCache");
        cache.setAccessible(true);
        cache.set(null, null);
        Apptimize.setup(app, "test-app-key", new Properties(), new ApptimizeOptions());
    }

    /**
     * True when any captured log message contains text; items with a null message are skipped.
     */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        start(app);
        ShadowLog.clear();
        // Draining LogSink keeps records made during the start out of this test's upload bodies.
        LogSink.drain();
    }

    @After
    public void tearDown() {
        // The level is set on the logger of the shared environment, so it is put back after each
        // test.
        Apptimize.environment.getLogger().setLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    @Test
    public void levelFiltersWhatReachesLogAndLocalMessagesStayOutWithoutDebugLogging() {
        // At WARNING the info call is filtered out and the warning passes; logError writes nothing
        // because debug logging is off in this class.
        Apptimize.environment.getLogger().setLevel(ApptimizeOptions.LogLevel.WARNING);
        ApptimizeLog.logInfoRemote("T", "below-level");
        ApptimizeLog.logWarningRemote("T", "above-level");
        ApptimizeLog.logError("T", "local-error");

        assertFalse(logged("below-level"));
        assertTrue(logged("above-level"));
        assertFalse(logged("local-error"));
    }

    @Test
    public void remoteMessagesBecomeRecordsKeptUntilAnUploadSucceeds() throws Exception {
        ApptimizeLog.logInfoRemote("T", "remote-line");
        // logInfoRemoteLocal adds no record to the upload bodies.
        ApptimizeLog.logInfoRemoteLocal("T", "local-only-line");

        final List<String> bodies = new ArrayList<String>();
        SdkConfig started = Apptimize.core.getStore().reporter;
        // The connection to port 1 is never opened; returning it stands for a successful answer
        // and null for a failed one.
        final HttpURLConnection ok = (HttpURLConnection) new URL("http://127.0.0.1:1/").openConnection();
        ApiClient capture = new ApiClient(null, null, null, "test-app-key", Apptimize.environment, null) {
            @Override
            public synchronized HttpURLConnection sendRequest(String path, String body) {
                bodies.add(body);
                // the first upload fails, the second succeeds
                return bodies.size() == 1 ? null : ok;
            }
        };
        // The uploader copies the started reporter's key, user, build info, properties and
        // environment but sends through the capturing client.
        SdkConfig uploader = new SdkConfig(started.appKey, started.userId, capture, started.buildInfo,
                started.properties, started.environment);
        RootNode state = new RootNode("test-app-key", null, started.userId, 1L, null, null);
        StateChange change = new StateChange(Collections.emptyMap(), Collections.emptyList(), 1L);
        List<String> endpoints = Collections.singletonList("http://127.0.0.1:1/upload");

        // Three uploads: the first fails so its records stay, the second resends them and
        // succeeds, and the third finds no records left.
        for (int i = 0; i < 3; i++) {
            uploader.upload(endpoints, state, change, Collections.emptyMap(), Collections.emptyMap(), 0L, Collections.emptyList(), null);
        }

        String logs = new JSONObject(bodies.get(0)).getJSONArray("logs").toString();
        assertTrue(logs.contains("remote-line"));
        assertFalse(logs.contains("local-only-line"));
        assertTrue(new JSONObject(bodies.get(1)).getJSONArray("logs").toString().contains("remote-line"));
        assertEquals(0, new JSONObject(bodies.get(2)).getJSONArray("logs").length());
    }

    @Test
    public void configNamingThisVersionTurnsLocalStateOnItLogsWithPrefixAndOffLogsNothing() throws Exception {
        // the config's key name is hidden: the build reads it under "", so the config carries it there
        JSONObject config = new JSONObject().put("", new JSONArray().put(ErrorFormatter.getKey()));
        // A connection that goes nowhere and answers null for every header, passed as the answer's
        // connection.
        HttpURLConnection answer = new HttpURLConnection(new URL("http://127.0.0.1:1/")) {
            public void connect() { }
            public void disconnect() { }
            public boolean usingProxy() { return false; }
            public String getHeaderField(String name) { return null; }
        };
        // The config's list holds ErrorFormatter.getKey(), which this test treats as this build's
        // version, so handling it turns the local state store on.
        new MetadataResponseHandler((SyncTaskFactory) Apptimize.stateManager, new java.util.concurrent.atomic.AtomicBoolean(), null)
                .onSuccess(config, answer);

        StateStore local = Apptimize.stateStore;
        assertTrue(local.isEnabled());
        // Once local state is on, the static core is null after the handler runs.
        assertNull(Apptimize.core);
        // log returns true when it writes; the line reaches the Android log as the key, a space
        // and the message.
        assertTrue(local.log(ApptimizeOptions.LogLevel.INFO, "T", "while-on"));
        assertTrue(logged(ErrorFormatter.getKey() + " while-on"));

        local.setEnabled(false);
        ShadowLog.clear();
        // Once disabled, log returns false and writes nothing, even at ERROR.
        assertFalse(local.log(ApptimizeOptions.LogLevel.ERROR, "T", "while-off"));
        assertTrue(ShadowLog.getLogs().isEmpty());
    }
}
