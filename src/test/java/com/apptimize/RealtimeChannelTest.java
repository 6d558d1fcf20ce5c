/*
 * Runs the live command channel end to end against a dashboard server script started as a separate
 * JVM on a free local port. A daemon reader thread copies the server's stdout lines into a queue,
 * and await consumes that queue until a line with the wanted prefix appears. Each test calls
 * startSdk, which runs Apptimize.setup and then brings an activity to the foreground, so the
 * channel connects only after that. Tests send frames through the server's stdin and check server
 * lines (OPEN, CLOSED, RECV), the SDK log and a recording command handler. stopAll stops the
 * channel, resets the debug flags and the cached debuggable value, and kills the server.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Issue 5: the live channel, started by Apptimize.setup and the first activity, against stubs/DashboardServer.java. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeChannelTest {
    /**
     * The server process: toDashboard writes to its stdin, and the reader thread feeds its stdout
     * lines into fromDashboard.
     */
    private Process dashboard;
    private PrintWriter toDashboard;
    /**
     * Unbounded queue filled only by the reader thread; await drops every line that does not
     * match, so a line consumed by one await can't be matched by a later one.
     */
    private final BlockingQueue<String> fromDashboard = new LinkedBlockingQueue<String>();
    private CommandChannel channel;

    @Before
    public void startDashboard() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port, and closing the socket right away leaves
        // it free for the server process to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        dashboard = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/DashboardServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Autoflush is on, so each println reaches the server as soon as it is written.
        toDashboard = new PrintWriter(dashboard.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(dashboard.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    fromDashboard.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a server stream that never closes cannot keep the test JVM running.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the server has bound its port, so the SDK never connects too early; fails
        // after 30 s.
        await("DashboardServer listening", 30);
        DebugFlags.hostOverride = "ws://127.0.0.1:" + port + "/";
        DebugFlags.debugLogging = true;
        // debug on through a debuggable app (the verbose property's name is a hidden "", the same
        // key as the realtime host and app-key overrides, so it cannot be used alone)
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Clears the cached debuggable value by reflection, so FeatureFlags reads the flag that
        // was just set instead of a value cached by an earlier test.
        forgetDebuggable();
    }

    @After
    public void stopAll() throws Exception {
        // Still null when the test failed before startSdk assigned it.
        if (channel != null) {
            channel.stop();
        }
        DebugFlags.hostOverride = null;
        DebugFlags.debugLogging = false;
        // Cleared again so the next test does not inherit this test's cached debuggable value.
        forgetDebuggable();
        dashboard.destroy();
    }

    private static void forgetDebuggable() throws ReflectiveOperationException {
        Field cache = FeatureFlags.class.getDeclaredField("debuggableCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    private String await(String prefix, int seconds) throws InterruptedException {
        // The deadline is fixed once and each poll waits only for the time left, so the whole call
        // is bounded by seconds however many unmatched lines arrive.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        for (long left; (left = end - System.nanoTime()) > 0; ) {
            String line = fromDashboard.poll(left, TimeUnit.NANOSECONDS);
            if (line != null && line.startsWith(prefix)) {
                return line;
            }
        }
        // fail throws, so the return below is never reached.
        fail("the dashboard never printed " + prefix);
        return null;
    }

    /** Starts the SDK, then an activity: the channel connects once the app is in the foreground. */
    private ActivityController<Activity> startSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "test-app-key", new Properties(), new ApptimizeOptions());
        channel = Apptimize.core.getChannel();
        assertNotNull("debug is on, so the start builds the channel", channel);
        // A half-second wait in which no server line may arrive proves that setup alone opens no
        // connection.
        assertNull("no connection before the foreground", fromDashboard.poll(500, TimeUnit.MILLISECONDS));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await("OPEN", 20);
        // OPEN is printed by the server and can arrive before the client marks itself available,
        // so this polls for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !channel.isAvailable(); i++) {
            Thread.sleep(50);
        }
        assertTrue(channel.isAvailable());
        return activity;
    }

    @Test
    public void theForegroundConnectsAndTheHelloStopsAtTheHiddenCharset() throws Exception {
        // Clears the log so the scan below sees only this test's entries.
        ShadowLog.clear();
        startSdk();
        assertTrue(Apptimize.classLoaderRef instanceof ClassLoaderHolder);

        // the hello is built and handed to Codec.compress, whose charset name is a hidden "":
        // getBytes("") throws, RealtimeClient.send logs it, and nothing reaches the dashboard.
        boolean refused = false;
        // Rescans the whole RealtimeClient log on each pass, for up to about 5 s.
        for (int i = 0; i < 100 && !refused; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RealtimeClient.TAG)) {
                refused |= item.throwable instanceof UnsupportedEncodingException;
            }
            Thread.sleep(50);
        }
        assertTrue(refused);
        // Waits 1 s for any server line and fails only if it is a RECV; String.valueOf keeps the
        // message readable when nothing arrived.
        String recv = fromDashboard.poll(1, TimeUnit.SECONDS);
        assertFalse(String.valueOf(recv), recv != null && recv.startsWith("RECV"));
        assertTrue(channel.isAvailable());
    }

    @Test
    public void backgroundClosesTheSocketAndForegroundReopensIt() throws Exception {
        ActivityController<Activity> activity = startSdk();

        // Pausing and stopping the only activity sends the app to the background, which must close
        // the socket.
        activity.pause().stop();
        await("CLOSED", 10);
        // Checks the client's own transport state as well as the server's CLOSED line.
        assertSame(ConnectionState.CLOSED, channel.transport.state);

        activity.start().resume();
        await("OPEN", 15);
    }

    /**
     * Every command name is a hidden CommandChannel.strings[N] = "": the name is read under the key
     * "", and the first test of the dispatch (strings[47]: flush, then the handler's refresh)
     * matches any frame without a non-empty "" entry, whatever command it names.
     */
    @Test
    public void aFrameTheClientCannotParseDoesNotStopIt() throws Exception {
        startSdk();
        // Shared with the handler, which increments it on each refresh.
        AtomicInteger refreshes = new AtomicInteger();
        channel.setCommandHandler(new RecordingHandler(refreshes));

        // Two frames that are not JSON objects come first; exactly one refresh is expected
        // afterwards, so they must add none and must not stop the client.
        toDashboard.println("this is not json");
        toDashboard.println("[1, 2]");
        toDashboard.println(new JSONObject().put("command", "ready").put("message", "hi"));
        // Polls for up to 5 s for the refresh to arrive.
        for (int i = 0; i < 100 && refreshes.get() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, refreshes.get());
        assertTrue(channel.isAvailable());
    }

    /** A frame with a non-empty "" entry matches no test: the end of the dispatch disconnects, and the client is back 3 s later. */
    @Test
    public void aNamedCommandMatchesNoHiddenNameAndDisconnects() throws Exception {
        startSdk();
        AtomicInteger refreshes = new AtomicInteger();
        channel.setCommandHandler(new RecordingHandler(refreshes));

        toDashboard.println(new JSONObject().put("", "ready"));
        // The CLOSED and then OPEN lines show a disconnect followed by a reconnect within 15 s.
        await("CLOSED", 10);
        await("OPEN", 15);
        assertEquals(0, refreshes.get());
    }

    /**
     * Counts refreshes; every other command callback calls fail.
     */
    private static final class RecordingHandler implements CommandHandler {
        private final AtomicInteger refreshes;

        RecordingHandler(AtomicInteger refreshes) {
            this.refreshes = refreshes;
        }

        @Override public void handleRefresh() { refreshes.incrementAndGet(); }
        @Override public void handleAction(JSONObject command) { fail("action"); }
        @Override public void handleMetrics(JSONObject command) { fail("metrics"); }
        @Override public void handleToggle(JSONObject command) { fail("toggle"); }
        @Override public void handleLiveTest(JSONObject command) { fail("live test"); }
        @Override public void handleUpdate(JSONObject command) { fail("update"); }
        @Override public void handleSettings(JSONObject command) { fail("settings"); }
    }
}
