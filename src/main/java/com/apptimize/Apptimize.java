package com.apptimize;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * The SDK's public facade: {@link #setup} starts it, and {@link #core} then serves the app's calls.
 */
public final class Apptimize {
    public static final String TAG = "Apptimize";
    static final String logTag = TAG;

    static final Object lock = new Object();

    /** Opaque guards; nothing sets them. */
    static boolean guard;
    static boolean flowFlag;
    static boolean singlePass;

    static ClientEnvironment environment;
    static SettingsStorage storage;
    static final String storageName = "apptimize_settings";
    static StateStore stateStore;
    static final SessionRegistry sessionRegistry = new SessionRegistry();
    static StateManager stateManager;
    static ViewBindingManager viewManager;
    static ImporterFactory importer;
    static ClassLoaderHolder classLoaderRef;
    static SdkListener sdkListener;
    static final AtomicReference<CrashReport> crashReport = new AtomicReference<CrashReport>();

    /** What the config sync keeps: the latest metadata and its ETag; the gate opens on its first answer. */
    static final AtomicReference<JSONObject> latestMetadata = new AtomicReference<JSONObject>();
    static final AtomicReference<String> metadataEtag = new AtomicReference<String>();
    static final StartupGate startupGate = new StartupGate();

    /** What the app set before the start: the run listener, the processed listeners and the attributes. */
    static OnExperimentRunListener pendingRunListener;
    static final List<OnExperimentsProcessedListener> pendingProcessedListeners = new CopyOnWriteArrayList<OnExperimentsProcessedListener>();
    static Map<String, Object> pendingAttributes = new ConcurrentHashMap<String, Object>();
    static final Map<String, Object> pendingDefaultAttributes = new ConcurrentHashMap<String, Object>();

    public static volatile ApptimizeCore core;

    private Apptimize() {
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /**
     * Startup is over when the initializer has completed and the config sync has answered once;
     * onStartupComplete() runs when the later of the two happens.
     */
    static final class StartupGate {
        private boolean ready;
        private boolean completed;

        synchronized boolean isReady() {
            return ready;
        }

        void markReady() {
            boolean notify;
            synchronized (this) {
                notify = !ready && completed;
                ready = true;
            }
            if (notify) {
                onStartupComplete();
            }
        }

        synchronized void complete(ClientEnvironment environment) {
            completed = true;
        }
    }

    /** A listener of the SDK's own tools: it takes the live channel's commands and the state changes. */
    interface SdkListener extends CommandHandler, StateListener {
    }

    /**
     * Starts the SDK for the app with the given key. Refuses properties that the SDK does not know.
     */
    public static void setup(Context context, String appKey, Properties properties, ApptimizeOptions options)
            throws ApptimizeException {
        ApptimizeCore.validateProperties(properties);
        synchronized (lock) {
            environment = new ClientEnvironment(context);
            if (pendingAttributes == null) {
                pendingAttributes = new ConcurrentHashMap<String, Object>();
            }
            SettingsStore.init(environment);
            stateStore = new LocalStateStore(context, false);
            Hooks.installHooks(context, environment, false);
            new AppInitializer(appKey, context, properties, options, FeatureFlags.loadKeyRecord(context)).run();
        }
    }

    /** Sets the listener of experiment runs; before the start it is kept for it. */
    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        synchronized (lock) {
            if (core != null) {
                core.addExperimentRunListener(listener);
            } else {
                pendingRunListener = listener;
            }
        }
    }

    /** Adds a listener told when the experiments have been processed; before the start it is kept for it. */
    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        synchronized (lock) {
            if (core != null) {
                core.addExperimentsProcessedListener(listener);
            } else {
                pendingProcessedListeners.add(listener);
            }
        }
    }

    /** Puts a custom attribute of the user; before the start it is kept for it. */
    public static void putAttribute(String name, Object value) {
        synchronized (lock) {
            if (core != null) {
                core.putAttribute(name, value);
            } else if (pendingAttributes != null) {
                pendingAttributes.put(name, value);
            }
        }
    }

    /** Puts a default attribute of the user; before the start it is kept for it. */
    public static void putDefaultAttribute(String name, Object value) {
        synchronized (lock) {
            if (core != null) {
                core.putScopedValue(AttributeKind.DEFAULT, name, value);
            } else {
                pendingDefaultAttributes.put(name, value);
            }
        }
    }

    /** Tracks a numeric metric of the app. */
    public static void track(String name, double value) {
        new MetricLogTask(name, value).run();
    }

    /** Applies a new set of properties to the running SDK. */
    public static void updateProperties(Context context, Properties properties) {
        new ConfigurePropertiesTask(properties, context).run();
    }

    /** Removes the stored crash report. */
    public static void clearCrashReport(Context context) {
        new ClearCrashReportTask(context, crashReport).run();
    }

    static boolean isStubbed() {
        return false;
    }

    static void onStartupComplete() {
        ApptimizeLog.logInfo(TAG, "started");
    }

    static void onLocalStateEnabled() {
        ApptimizeLog.logWarningRemote(TAG, "disabled for this version");
        ApptimizeCore running = core;
        core = null;
        if (running != null) {
            running.getStore().shutdown();
        }
    }
}
