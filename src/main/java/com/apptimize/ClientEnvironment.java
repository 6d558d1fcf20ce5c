/*
 * One object plays every environment role: each role accessor returns this, and only the scheduler
 * and dispatcher are separate objects. Work posted through execute runs on a single daemon worker
 * thread, one task at a time in submission order. verifyThread compares the caller against that
 * thread. Diagnostics become remote info log lines. The network watch relays platform connectivity
 * callbacks to the one SocketHandler given to register, so register must come before start.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK-wide environment that the start builds before anything else (Apptimize.environment):
 * the SDK's own serial worker, the main-thread check, the logger, the diagnostics reporter, the
 * network watch, the scheduler and the runtime settings. The callers reach each role through its
 * own accessor; one object serves them all.
 */
public class ClientEnvironment implements Executor, ClientSettings {
    static final String TAG = ClientEnvironment.class.getSimpleName();

    /** Opaque guard; nothing sets it. */
    public static boolean enabled;

    private final Context context;
    private final ExecutorService worker;
    /**
     * Written by the worker's thread factory and read from other threads in verifyThread, hence
     * volatile.
     */
    private volatile Thread workerThread;
    private final TimerProvider scheduler = new TimerProvider(ExecutorHolder.scheduled);
    private final ConfigSnapshot dispatcher = new ConfigSnapshot();
    private ExperimentManager logTarget;
    private ConnectivityManager.NetworkCallback networkCallback;
    private SocketHandler networkHandler;

    public ClientEnvironment(Context context) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The executor creates its thread lazily on the first execute, so workerThread stays null
        // until then. A daemon thread does not keep the process alive.
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "apptimize-worker");
            thread.setDaemon(true);
            workerThread = thread;
            return thread;
        });
    }

    public Context getContext() { return context; }

    public ClientEnvironment getExecutor() { return this; }

    public ClientEnvironment getSession() { return this; }

    public ClientEnvironment getThreadChecker() { return this; }

    public ClientEnvironment getDispatchConfig() { return this; }

    public ClientEnvironment getMonitor() { return this; }

    public ClientEnvironment getConfig() { return this; }

    public ClientEnvironment getLogger() { return this; }

    public ClientEnvironment getErrorReporter() { return this; }

    public ClientEnvironment getReporter() { return this; }

    public ClientEnvironment getTracker() { return this; }

    public ClientEnvironment getAnalytics() { return this; }

    public ClientEnvironment getEventReporter() { return this; }

    public ClientEnvironment getCapabilities() { return this; }

    public ClientEnvironment getConnector() { return this; }

    public ClientSettings getSettings() { return this; }

    public TimerProvider getScheduler() { return scheduler; }

    public ConfigSnapshot getDispatcher() { return dispatcher; }

    // The SDK's serial worker

    @Override
    public void execute(Runnable command) {
        worker.execute(command);
    }

    /**
     * Runs the command on the given executor, not on the SDK worker.
     */
    public void post(Executor executor, Runnable command) {
        executor.execute(command);
    }

    public long getTimestamp() {
        return System.currentTimeMillis();
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void verifyThread() {
        // Checks only when DebugFlags.threadChecks is set. Before the first task has run,
        // workerThread is null, so every caller gets the warning.
        if (DebugFlags.threadChecks && Thread.currentThread() != workerThread) {
            ApptimizeLog.logWarning(TAG, "not on the SDK worker: " + Thread.currentThread().getName());
        }
    }

    public void checkActive() {
        verifyThread();
    }

    public boolean isReady() {
        // True until the worker executor has been shut down.
        return !worker.isShutdown();
    }

    public boolean isEnabled() {
        // The same flag drives isFetchingDisabled, so that method always returns the opposite of
        // this one.
        return !DebugFlags.disabled;
    }

    public void onLoadStart() {
        ApptimizeLog.logDebug(TAG, "image load started");
    }

    // Runtime settings

    public Set<Long> getDefaultForcedIds() {
        return Collections.emptySet();
    }

    public boolean isFetchingDisabled() {
        return DebugFlags.disabled;
    }

    public boolean isStoringAll() {
        return false;
    }

    // Logger

    public void setLevel(ApptimizeOptions.LogLevel level) {
        ApptimizeLog.setLevel(level);
    }

    public void setTarget(ExperimentManager target) {
        this.logTarget = target;
    }

    public void log(String tag, String message, String details) {
        // The message and details are joined with no separator, so callers supply any spacing.
        ApptimizeLog.logError(tag, message + details);
    }

    // Diagnostics: each code is logged as a remote message, which the log uploader picks up

    public void report(DiagnosticCode code, Object... details) {
        // With no details only the code's string form is logged; with details 3 and "a" the line
        // is the code, a space, then "[3, a]".
        ApptimizeLog.logInfoRemote(TAG, code + (details.length == 0 ? "" : " " + Arrays.toString(details)));
    }

    public void track(DiagnosticCode code, Object... details) {
        report(code, details);
    }

    public void enable(DiagnosticCode capability) {
        report(capability);
    }

    // Network watch: tells the registered handler when the network comes and goes

    public void register(SocketHandler handler) {
        this.networkHandler = handler;
    }

    public synchronized void start() {
        // The handler is captured here, so a later register call takes effect only after stop and
        // start.
        final SocketHandler handler = networkHandler;
        // Repeated starts are no-ops while a callback is registered, and start does nothing when
        // no handler is set.
        if (handler == null || networkCallback != null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handler.onNetworkAvailable();
            }

            @Override
            public void onLost(Network network) {
                handler.onNetworkLost();
            }
        };
        // Without a ConnectivityManager no callback is registered, yet the handler is still told
        // the network is available.
        if (manager != null) {
            manager.registerDefaultNetworkCallback(networkCallback);
        }
        // The registered default-network callback can also report the current network, so the
        // handler must cope with repeated availability calls.
        if (manager == null || manager.getActiveNetwork() != null) {
            handler.onNetworkAvailable();
        }
    }

    public synchronized void stop() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkCallback != null && manager != null) {
            manager.unregisterNetworkCallback(networkCallback);
        }
        // Cleared even when no manager was found, so a later start can register again.
        networkCallback = null;
    }
}
