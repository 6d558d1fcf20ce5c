/*
 * Coordinates the experiment state for the SDK and routes app-side calls to the stores and
 * uploaders it is given. The constructor wires an ExperimentConfigManager to the persisted
 * ConfigStore, restores forced experiment ids, and starts a first refresh; later refreshes run
 * asynchronously and come back through applyState and onExperimentsRefreshed. Tracking calls write
 * into metricStore and eventSyncManager, tell TrackingListeners, and then ask the SdkConfig
 * reporter to schedule an upload, which uploadEvents performs outside the lock. Nearly every
 * mutating method synchronizes on this instance and returns early once shutdown has set disposed.
 * User callbacks are run either outside the lock or through the callback executor.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentManager {
    static final String logTag = ExperimentManager.class.getSimpleName();
    /**
     * Filled once by the static block. Log messages, map keys, separators and reflection names
     * below are read from it by index.
     */
    private static final String[] STRINGS;
    final EventSyncManager eventSyncManager;
    final SdkConfig reporter;
    final boolean debugMode;
    /**
     * Volatile because several methods read it before taking the lock, so a shutdown on one thread
     * must be visible to those early checks on another.
     */
    volatile boolean disposed;
    /**
     * Ids passed to the config manager on every refresh and event enqueue. It starts as the
     * persisted set or an empty set. It is final, so add, remove, clear and reset change it in
     * place and then persist it through saveExperiments.
     */
    private final Set<Long> forcedIds;
    /**
     * The three listener lists are copy-on-write, so the notify loops can iterate them without the
     * lock while other threads add or remove entries.
     */
    List<StateListener> listeners;
    List<Apptimize.OnExperimentsProcessedListener> processedListeners;
    private List<TrackingListener> eventListeners;
    /**
     * Experiment ids already enrolled since the last refresh. onExperimentsRefreshed clears it, so
     * each id gets at most one markSeen and heartbeat per refresh cycle.
     */
    private final Set<Long> runIds;
    private final ExperimentConfigManager configManager;
    private final MetricStore metricStore;
    private final ViewTracker categoryProvider;
    private final ConfigStore store;
    private final ClientSettings settings;
    private final SegmentStore segmentsProvider;
    private final String deviceId;
    private Apptimize.OnExperimentRunListener runListener;
    private final Reporter featureFlags;
    private final DefaultScheduler attributeStore;
    private final ConfigLoader timeStore;
    private final Lookup environment;
    /**
     * These stay null unless initReflection finds the class and both methods. While either is
     * null, notifyExperimentRun does nothing.
     */
    private Method sdkUpdateMethod;
    private Method sdkEnrollMethod;
    /**
     * Used by updateRefCount to repost calls made off the main thread. It stays null if building
     * it fails in the constructor.
     */
    private SecondaryTimer methodInvoker;
    /**
     * Running sum of the deltas given to updateRefCount. Reaching zero triggers
     * configManager.onAppForegrounded.
     */
    private int pendingCount;
    private BuildInfo buildInfo;
    private ClientEnvironment clientEnvironment;
    /**
     * Runs EventTask and RunListenerTask on the shared callback executor, so listener callbacks do
     * not run on the caller's thread.
     */
    private final ExecutorRunner executor;
    private final Context context;

    // Decodes the XOR-masked string table.
    static {
        // 53 entries. The highest index read below is 52, so each index used exists.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        STRINGS = new String[encoded.length];
        // Each character is XORed with a mask picked from a cycle of five by its position. For
        // example, position 7 gives 7 % 5 = 2, so mask 12; position 10 gives 0, so mask 84.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 12;
                        break;
                    case 3:
                        mask = 99;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interned so that equal table entries share one instance.
            STRINGS[index] = new String(chars).intern();
        }
    }

    public ExperimentManager(
            final ConfigStore store,
            final EventSyncManager eventSyncManager,
            final SegmentStore segmentsProvider,
            final MetricStore metricStore,
            final DefaultScheduler attributeStore,
            final Reporter featureFlags,
            final ViewTracker categoryProvider,
            final ConfigLoader timeStore,
            final Apptimize.OnExperimentRunListener runListener,
            final List<Apptimize.OnExperimentsProcessedListener> processedListeners,
            final Lookup environment,
            final String sdkKey,
            final String deviceId,
            final Map<String, Object> startingAttributes,
            final Map<String, Object> startingDefaultAttributes,
            final PrefsStore defaultConfigSource,
            final PrefsStore stagingConfigSource,
            final ImageSource apptimizeConfigSource,
            final SdkConfig reporter,
            final Context context,
            final ClientEnvironment clientEnvironment,
            final BuildInfo buildInfo,
            final boolean debugMode) {
        this.pendingCount = 0;
        this.disposed = false;
        this.listeners = new CopyOnWriteArrayList<StateListener>();
        this.processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
        this.eventListeners = new CopyOnWriteArrayList<TrackingListener>();
        this.runIds = new HashSet<Long>();
        this.sdkUpdateMethod = null;
        this.sdkEnrollMethod = null;
        // Kept for resetToDefaults, which reads the default forced ids from these settings.
        this.settings = clientEnvironment.getSettings();
        this.store = store;
        this.eventSyncManager = eventSyncManager;
        this.segmentsProvider = segmentsProvider;
        this.metricStore = metricStore;
        this.attributeStore = attributeStore;
        this.featureFlags = featureFlags;
        this.categoryProvider = categoryProvider;
        this.timeStore = timeStore;
        this.environment = environment;
        this.deviceId = deviceId;
        this.reporter = reporter;
        this.context = context;
        this.clientEnvironment = clientEnvironment;
        this.runListener = runListener;
        // A null list leaves the copy-on-write list empty. Otherwise the caller's listeners are
        // copied in, and later changes to the caller's list are not seen.
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.debugMode = debugMode;
        this.buildInfo = buildInfo;
        this.executor = new ExecutorRunner(ExecutorHolder.callbackExecutor);
        // A missing class or method is only logged. The constructor goes on with the reflection
        // fields left null.
        this.initReflection();
        try {
            // If the method lookup throws, the error is logged and methodInvoker stays null.
            // updateRefCount checks for that before posting.
            this.methodInvoker = new SecondaryTimerBuilder(this).withMethod(STRINGS[22], ExperimentManager.class.getDeclaredMethod("", Integer.class)).build(clientEnvironment.getThreadChecker());
        }
        catch (NoSuchMethodException e) {
            ApptimizeLog.logErrorRemoteThrowable(ExperimentManager.logTag, STRINGS[23], e);
        }
        // Category changes from the ViewTracker are routed back into this manager through
        // CategoryChangeListener.
        categoryProvider.setListener(new CategoryChangeListener(this));
        // The config sources are handed to ExperimentConfigManager in this order: build info
        // dispatcher, category source, then the given image source.
        final List configSources = new ArrayList();
        configSources.add(new ExecutorDispatcher(buildInfo));
        configSources.add(categoryProvider.getConfigSource());
        configSources.add(apptimizeConfigSource);
        // Must be built before reporter.attach, addListener and the first refresh, since all of
        // them reach configManager.
        this.configManager = new ExperimentConfigManager(store, defaultConfigSource, stagingConfigSource, configSources, this, buildInfo, featureFlags, deviceId, sdkKey, clientEnvironment, categoryProvider.getCategoryState());
        reporter.attach(this);
        this.configManager.addListener(new ConfigUpdateListener(this));
        // Restores forced ids from the persisted root. With no stored state, the manager starts
        // with an empty set.
        final RootNode currentState = store.current();
        Set<Long> savedIds = new HashSet<Long>();
        if (currentState != null) {
            final Set<Long> storedIds = currentState.getForcedIds();
            ApptimizeLog.logInfoRemote(ExperimentManager.logTag, STRINGS[21] + storedIds.toString());
            if (BaseRequest.controlFlag) {
                ApptimizeLog.remoteEnabled = !ApptimizeLog.remoteEnabled;
            }
            else {
                savedIds = storedIds;
            }
        }
        this.forcedIds = savedIds;
        // Runs before the first refresh, so a detected crash report is already flagged in the
        // capabilities when experiments are evaluated.
        this.detectCrashReport();
        // Called last because it reads configManager, forcedIds and the attribute stores, all of
        // which are set up above.
        this.refreshExperiments(startingAttributes, startingDefaultAttributes);
    }

    /**
     * Same as refreshExperimentsWithCallback, with RefreshDoneTask as the completion task.
     */
    synchronized void refreshExperiments(final Map<String, Object> customAttributes, final Map<String, Object> defaultAttributes) {
        this.refreshExperimentsWithCallback(customAttributes, defaultAttributes, new RefreshDoneTask(this));
    }

    private synchronized void refreshExperimentsWithCallback(final Map<String, Object> customAttributes, final Map<String, Object> defaultAttributes, final Runnable runnable) {
        // The non-short-circuit | makes both setAttributes calls run. With ||, a change to CUSTOM
        // would skip storing the DEFAULT map. changed is true if either kind changed.
        final boolean changed = this.attributeStore.setAttributes(AttributeKind.CUSTOM, customAttributes) | this.attributeStore.setAttributes(AttributeKind.DEFAULT, defaultAttributes);
        final StateChange syncState = this.metricStore.getSyncState();
        // forcedIds, the sync state and an EvalContext snapshot are captured under the lock.
        // DeferredResultTask receives the same syncState and changed flag when the async run
        // finishes.
        this.configManager.runPendingAsync(syncState, this.forcedIds, this.buildSnapshot(), new DeferredResultTask(this, changed, syncState, runnable));
    }

    /**
     * Pushes the latest experiment state to timeStore, optionally sends ack events for active ids,
     * and then forces an upload if the sync state is newer than the last sync or events are
     * pending. For example, timestamp 1000 against last sync 900 triggers uploadNow.
     */
    synchronized void applyState(final boolean onExperimentsRefreshed, final StateChange syncState) {
        ApptimizeLog.logDebug(ExperimentManager.logTag, STRINGS[9]);
        final ExperimentState experimentState = this.getExperimentState();
        if (experimentState != null) {
            this.timeStore.update(experimentState);
        }
        if (onExperimentsRefreshed) {
            this.eventSyncManager.sendAckEvents(this.getActiveIds());
        }
        if (syncState.getTimestamp() > this.metricStore.getLastSyncTime() || this.eventSyncManager.hasPendingEvents()) {
            this.reporter.uploadNow();
        }
    }

    /**
     * Synchronous enqueue under the lock. The current sync state, forced ids and a fresh snapshot
     * go along with the request.
     */
    synchronized void recordEvent(final EventRequest experiments, final String apptimizeId, final String userId, final boolean allowStore) {
        if (this.disposed) {
            return;
        }
        this.configManager.enqueue(experiments, apptimizeId, userId, allowStore, this.metricStore.getSyncState(), this.forcedIds, this.buildSnapshot());
    }

    /**
     * Takes no lock and does no disposed check itself. The work is handed to the callback executor
     * as an EventTask.
     */
    void recordEventAsync(final EventRequest experiments, final String apptimizeId, final String userId, final boolean allowStore) {
        this.executor.submit(new EventTask(this, experiments, apptimizeId, userId, allowStore));
    }

    public synchronized void trackEventWithValue(final EventRequest experiments, final String apptimizeId, final String userId) {
        if (this.disposed) {
            return;
        }
        this.configManager.enqueueEvent(experiments, apptimizeId, userId, this.metricStore.getSyncState(), this.forcedIds, this.buildSnapshot());
    }

    public synchronized void submitEvents(final EventRequest experiments) {
        if (this.disposed) {
            return;
        }
        this.configManager.submitEvents(experiments);
    }

    public synchronized void flush() {
        if (this.disposed) {
            return;
        }
        this.configManager.deactivate();
    }

    /**
     * Completion path of a refresh. It resets per-cycle enrollment, reports the revision, stores
     * the new state and sync counters, and merges environment attributes. It then schedules an
     * upload, a sync task and a report task.
     */
    synchronized void onExperimentsRefreshed(final boolean b, final StateChange syncState) {
        // Clearing here lets enrollExperiment and enrollByName send a fresh heartbeat for each id
        // in the new cycle.
        this.runIds.clear();
        if (b) {
            // When b is true, revision -1 is sent instead of the config's revision.
            this.eventSyncManager.sendRevision(-1, this.getActiveIds());
        }
        if (!b || BaseRequest.controlFlag) {
            final int revision = this.getCurrentConfig().getRequest().getRevision();
            this.eventSyncManager.sendRevision(revision, this.getActiveIds());
        }
        this.timeStore.update(this.getExperimentState());
        this.metricStore.updateSyncState(syncState.getCurrent(), syncState.getChanges());
        Map<String, Object> environmentAttributes;
        // A RuntimeException from the environment is logged and replaced by an empty map, so the
        // refresh still completes.
        try {
            environmentAttributes = this.environment.getAttributes();
        }
        catch (RuntimeException ex) {
            ApptimizeLog.logErrorThrowable(ExperimentManager.logTag, STRINGS[8], ex);
            environmentAttributes = new HashMap<String, Object>();
        }
        // Ack events are re-sent only when the environment attributes actually changed.
        if (this.attributeStore.setAttributes(AttributeKind.ENVIRONMENT, environmentAttributes)) {
            this.eventSyncManager.sendAckEvents(this.getActiveIds());
        }
        this.reporter.scheduleUpload();
        this.scheduleSync();
        this.scheduleReport();
    }

    /**
     * Both scheduling methods submit to the background executor and return at once.
     */
    final synchronized void scheduleSync() {
        ExecutorHolder.backgroundExecutor.submit(new SyncTask(this));
    }

    final synchronized void scheduleReport() {
        ExecutorHolder.backgroundExecutor.submit(new DeferredTask(this));
    }

    /**
     * Bundles the current attributes, flags, segments, categories, build scope and config revision
     * into the EvalContext used for evaluation. With no current config, the revision is 0.
     */
    final synchronized EvalContext buildSnapshot() {
        int revision = 0;
        if (this.getCurrentConfig() != null) {
            revision = this.getCurrentConfig().getRequest().getRevision();
        }
        return new EvalContext(this.environment, this.getAttributes(), this.getDefaultAttributes(), this.getFlags(), this.getSegments(), this.getCategories(), this.buildInfo.getScope(), revision);
    }

    /**
     * The add, remove and clear methods follow the same steps: change the forced set, refresh with
     * empty attribute maps, then persist the new set.
     */
    public synchronized void addForcedId(final Long n) {
        if (this.disposed) {
            return;
        }
        this.forcedIds.add(n);
        this.refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        this.saveExperiments();
    }

    public synchronized void removeForcedId(final Long n) {
        if (this.disposed) {
            return;
        }
        this.forcedIds.remove(n);
        this.refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        this.saveExperiments();
    }

    public synchronized void clearForcedIds() {
        if (this.disposed) {
            return;
        }
        this.forcedIds.clear();
        this.refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        this.saveExperiments();
    }

    public synchronized void addListener(final StateListener listener) {
        this.listeners.add(listener);
    }

    public synchronized void addEventListener(final TrackingListener listener) {
        this.eventListeners.add(listener);
    }

    /**
     * Persists forcedIds by saving a copy of the current root with the ids replaced. If the store
     * holds nothing yet, it logs and saves nothing.
     */
    public synchronized void saveExperiments() {
        if (this.disposed) {
            return;
        }
        final RootNode current = this.store.current();
        if (current == null) {
            ApptimizeLog.logError(ExperimentManager.logTag, STRINGS[24]);
            return;
        }
        final RootNode updated = current.withForcedIds(this.forcedIds);
        this.store.save(updated);
    }

    /**
     * Checks for stored state before touching forcedIds. With no state, the forced set is left
     * unchanged.
     */
    public synchronized void resetToDefaults() {
        if (this.disposed) {
            return;
        }
        final RootNode current = this.store.current();
        if (current == null) {
            ApptimizeLog.logError(ExperimentManager.logTag, STRINGS[7]);
            return;
        }
        this.forcedIds.clear();
        // The set is replaced rather than merged: it is cleared first, then filled with the
        // defaults from the settings.
        this.forcedIds.addAll(this.settings.getDefaultForcedIds());
        this.refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        this.saveExperiments();
    }

    /**
     * Returns null when no state has been stored yet.
     */
    public synchronized Long getCurrentVersion() {
        final RootNode current = this.store.current();
        if (current != null) {
            return current.getVersion();
        }
        return null;
    }

    /**
     * Takes a signed delta, for example +1 and -1 pairs, and sums it into pendingCount.
     */
    void updateRefCount(final Integer n) {
        ApptimizeLog.logDebugLocal(ExperimentManager.logTag, STRINGS[4] + n);
        // Off the main thread, the call is reposted through methodInvoker, so the counter is
        // normally updated on the main thread.
        if (!this.clientEnvironment.getThreadChecker().isMainThread()) {
            if (this.methodInvoker != null) {
                this.methodInvoker.post(STRINGS[5], n);
            }
            if (!BaseRequest.controlFlag) {
                return;
            }
        }
        // Example: deltas +1, +1, -1, -1 give 1, 2, 1, 0. Only the last one reaches
        // onAppForegrounded.
        this.pendingCount += n.intValue();
        ApptimizeLog.logDebugLocal(ExperimentManager.logTag, STRINGS[3] + this.pendingCount);
        if (this.pendingCount != 0) {
            return;
        }
        synchronized (this) {
            this.configManager.onAppForegrounded();
        }
    }

    /**
     * RefCountObserver wraps this manager and is registered with the source.
     */
    public void registerObserver(final LifecycleSource source) {
        source.register(new RefCountObserver(this));
    }

    /**
     * Neither override method takes the lock. Each only checks disposed before forwarding the list
     * to eventSyncManager.
     */
    public void unregisterOverrides(final List<Variant> list) {
        if (this.disposed) {
            return;
        }
        this.eventSyncManager.sendEvents(list);
    }

    public void registerOverrides(final List<Variant> list) {
        if (this.disposed) {
            return;
        }
        this.eventSyncManager.onEventsQueued(list);
    }

    /**
     * Looks up the value by name, checking active values first and then inactive ones. Returns
     * null when disposed, when there is no state, or when the name is in neither map.
     */
    public ExperimentValue getExperiment(final String s) {
        if (this.disposed) {
            return null;
        }
        Long id = null;
        try {
            synchronized (this) {
                final ExperimentState experimentState = this.getExperimentState();
                if (experimentState == null) {
                    return null;
                }
                // id is set before the value lookups, so the finally block can notify listeners
                // even if one of those lookups throws. The early return above leaves id null, and
                // then nothing is notified.
                id = experimentState.getIdsByName().get(s);
                final ExperimentValue activeValue = experimentState.getActiveValues().get(s);
                if (activeValue != null) {
                    return activeValue;
                }
                final ExperimentValue inactiveValue = experimentState.getInactiveValues().get(s);
                if (inactiveValue != null) {
                    // Inactive values are still returned; they are only logged here, with one
                    // message for a FallbackValue and another for other kinds.
                    final boolean fallback = inactiveValue instanceof FallbackValue;
                    if (fallback) {
                        ApptimizeLog.logDebugRemote(ExperimentManager.logTag, STRINGS[18] + TextFormat.quote(s) + STRINGS[20]);
                    }
                    if (!fallback || BaseRequest.controlFlag) {
                        ApptimizeLog.logDebugRemote(ExperimentManager.logTag, STRINGS[17] + TextFormat.quote(s) + STRINGS[19]);
                    }
                }
                return inactiveValue;
            }
        }
        finally {
            // Listeners are told outside the lock, also when the lookup fails.
            if (id != null) {
                this.notifyExperimentChanged(id.longValue());
            }
        }
    }

    /**
     * Iterates the copy-on-write list without holding the lock.
     */
    private void notifyExperimentChanged(final long n) {
        for (final TrackingListener listener : this.eventListeners) {
            listener.onExperimentEntered(n);
            if (BaseRequest.controlFlag) {
                break;
            }
        }
    }

    private void notifyEventListeners(final String s, final EventType type, final Map<String, Object> map) {
        for (final TrackingListener listener : this.eventListeners) {
            listener.onEvent(s, type, map);
            if (BaseRequest.controlFlag) {
                break;
            }
        }
    }

    /**
     * Acts only when the current request is an EventRequest and contains the id. b true also fires
     * the reflection hook. The run listener itself is called later, on the executor.
     */
    private synchronized void notifyRunListenerById(final Long l, final boolean b) {
        final ExperimentState experimentState = this.getExperimentState();
        if (experimentState == null) {
            return;
        }
        final ExperimentNode root = experimentState.getRootNode().getRequest();
        if (root instanceof EventRequest) {
            final Experiment experiment = ((EventRequest) root).findExperiment(l.longValue());
            if (b && experiment != null) {
                this.notifyExperimentRun(experiment);
            }
            if (this.runListener == null || experiment == null) {
                return;
            }
            // Handing the call to the executor keeps the user's listener from running while this
            // monitor is held.
            this.executor.submit(new RunListenerTask(this, experiment, b));
        }
    }

    /**
     * Reads the listener under the lock but invokes it outside, so a slow listener does not block
     * other synchronized calls.
     */
    void invokeRunListener(final Experiment experiment, final boolean b) {
        Apptimize.OnExperimentRunListener listener;
        synchronized (this) {
            listener = this.runListener;
        }
        if (listener != null) {
            listener.onExperimentRun(experiment.getName(), experiment.getVariantName(), b);
        }
    }

    /**
     * Only names that have an active value are enrolled. Unknown names, and names that are only
     * inactive, return without any effect.
     */
    public synchronized void enrollByName(final String s) {
        if (this.disposed) {
            return;
        }
        final ExperimentState experimentState = this.getExperimentState();
        if (experimentState == null) {
            return;
        }
        final Long n = experimentState.getIdsByName().get(s);
        if (n == null) {
            return;
        }
        if (experimentState.getActiveValues().containsKey(s)) {
            // markParticipated's result is passed to the run listener as the first-run flag.
            final boolean firstRun = this.timeStore.markParticipated(n.longValue());
            this.notifyRunListenerById(n, firstRun);
            // The first enrollment of an id in this refresh cycle records it as seen, sends a
            // heartbeat and schedules an upload. Later calls only notify the run listener.
            if (this.runIds.add(n)) {
                this.metricStore.markSeen(n.longValue());
                this.eventSyncManager.sendHeartbeat(n.longValue());
                this.reporter.scheduleUpload();
            }
        }
    }

    /**
     * Enrolls by id. A repeat within the cycle only re-notifies the run listener, and only while
     * the id is active. A first call marks the id seen even if it is not active, but sends the
     * heartbeat only when it is.
     */
    public void enrollExperiment(final long n) {
        if (this.disposed) {
            return;
        }
        synchronized (this) {
            // The id is claimed in runIds within the first lock. Between the two synchronized
            // blocks, another caller with the same id takes the repeat path.
            if (!this.runIds.add(n)) {
                if (this.getActiveIds().contains(n)) {
                    this.notifyRunListenerById(n, false);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                this.metricStore.markSeen(n);
                if (this.getActiveIds().contains(n)) {
                    this.eventSyncManager.sendHeartbeat(n);
                    final boolean firstRun = this.timeStore.markParticipated(n);
                    this.notifyRunListenerById(n, firstRun);
                }
                this.reporter.scheduleUpload();
            }
        }
        finally {
            // Listeners are told outside both locks, also when the enrollment steps throw.
            this.notifyExperimentChanged(n);
        }
    }

    /**
     * Overwrites the metric with setValue and sends a default event that carries the value under
     * one map key.
     */
    public void recordValue(final String s, final double n) {
        if (this.disposed) {
            return;
        }
        synchronized (this) {
            this.metricStore.setValue(s, n);
            final Map<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put(STRINGS[2], n);
            this.eventSyncManager.sendEvent(s, EventType.DEFAULT, hashMap);
            this.notifyEventListeners(s, EventType.DEFAULT, hashMap);
            this.reporter.scheduleUpload();
        }
    }

    /**
     * Records the metric as 1.0 and sends an event with no attributes.
     */
    public void trackEvent(final String s) {
        if (this.disposed) {
            return;
        }
        synchronized (this) {
            this.metricStore.setValue(s, 1.0);
            final HashMap<String, Object> hashMap = new HashMap<String, Object>();
            this.eventSyncManager.sendEvent(s, EventType.DEFAULT, hashMap);
            this.notifyEventListeners(s, EventType.DEFAULT, hashMap);
            this.reporter.scheduleUpload();
        }
    }

    /**
     * Listeners are notified before the lock is taken. SILENT and INTERNAL events skip the metric
     * store but are still sent.
     */
    public void trackTypedEvent(final String s, final EventType type, final Map<String, Object> map) {
        if (this.disposed) {
            return;
        }
        if (s == null) {
            throw new NullPointerException(STRINGS[16]);
        }
        this.notifyEventListeners(s, type, map);
        synchronized (this) {
            if (type != EventType.SILENT && type != EventType.INTERNAL) {
                // The metric key is the type's V3 prefix followed by the name built from the
                // event's attributes.
                this.metricStore.setValue(type.getV3Prefix() + buildEventName(s, type, map), 1.0);
            }
            this.eventSyncManager.sendEvent(s, type, map);
            this.reporter.scheduleUpload();
        }
    }

    /**
     * Only DETAILED and TAGGED events get a derived name; any other type returns s unchanged. The
     * derived name joins up to three attribute values, adding a separator only when name is
     * already non-empty. For example, an empty map yields an empty name, because no containsKey or
     * equals check matches.
     */
    private static String buildEventName(final String s, final EventType type, final Map<String, Object> map) {
        if (type != EventType.DETAILED && type != EventType.TAGGED) {
            return s;
        }
        String name = "";
        if (map.containsKey(STRINGS[33])) {
            name = name + map.get(STRINGS[40]);
        }
        boolean checkSecondPart = true;
        if (STRINGS[36].equals(map.get(STRINGS[34]))) {
            if (map.containsKey(STRINGS[44])) {
                if (name.length() > 0) {
                    name = name + STRINGS[41];
                }
                name = name + map.get(STRINGS[35]);
                checkSecondPart = BaseRequest.controlFlag;
            }
            else {
                checkSecondPart = false;
            }
        }
        if (checkSecondPart && STRINGS[42].equals(map.get(STRINGS[47])) && map.containsKey(STRINGS[37])) {
            if (name.length() > 0) {
                name = name + STRINGS[43];
            }
            name = name + map.get(STRINGS[38]);
        }
        if (!map.containsKey(STRINGS[48])) {
            return name;
        }
        if (name.length() > 0) {
            name = name + STRINGS[46] + map.get(STRINGS[39]) + "";
            if (!BaseRequest.controlFlag) {
                return name;
            }
        }
        name = name + map.get(STRINGS[45]);
        return name;
    }

    /**
     * Forwards a custom event and schedules an upload. The attribute store is not changed.
     */
    public void setAttributes(final String s, final Map<String, Object> map) {
        if (this.disposed) {
            return;
        }
        synchronized (this) {
            this.eventSyncManager.sendCustomEvent(s, map);
            this.reporter.scheduleUpload();
        }
    }

    /**
     * Like trackEvent, except that listeners are notified before the lock is taken.
     */
    public void trackCounter(final String s) {
        if (this.disposed) {
            return;
        }
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();
        this.notifyEventListeners(s, EventType.DEFAULT, hashMap);
        synchronized (this) {
            this.metricStore.setValue(s, 1.0);
            this.eventSyncManager.sendEvent(s, EventType.DEFAULT, hashMap);
            this.reporter.scheduleUpload();
        }
    }

    /**
     * Uses addToValue rather than setValue, and sends the increment under its own map key.
     */
    public void addValue(final String s, final double n) {
        if (this.disposed) {
            return;
        }
        synchronized (this) {
            this.metricStore.addToValue(s, n);
            final Map<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put(STRINGS[6], n);
            this.eventSyncManager.sendEvent(s, EventType.DEFAULT, hashMap);
            this.notifyEventListeners(s, EventType.DEFAULT, hashMap);
            this.reporter.scheduleUpload();
        }
    }

    /**
     * Everything the upload needs is gathered under the lock, and the network call then runs
     * without it. A missing state or an empty endpoint list only logs.
     */
    public void uploadEvents() {
        if (this.disposed) {
            return;
        }
        RootNode currentState;
        StateChange syncState;
        Map allAttributes;
        Map attributes;
        long lastSyncTime;
        List pendingEvents;
        List endpoints;
        synchronized (this) {
            currentState = this.configManager.getCurrentState();
            if (currentState == null) {
                ApptimizeLog.logInfo(ExperimentManager.logTag, STRINGS[0]);
                return;
            }
            syncState = this.metricStore.getSyncState();
            allAttributes = this.attributeStore.getAllAttributes();
            attributes = this.attributeStore.getAttributes();
            lastSyncTime = this.metricStore.getLastSyncTime();
            pendingEvents = this.eventSyncManager.loadStoredEvents();
            endpoints = currentState.getRequest().getEndpoints();
            if (endpoints == null || endpoints.size() == 0) {
                ApptimizeLog.logInfo(ExperimentManager.logTag, STRINGS[1]);
                return;
            }
        }
        // markSynced receives the sync state captured before the upload, not a fresh one. A null
        // connection skips both markSynced and handleUploadResponse.
        final HttpURLConnection connection = this.reporter.upload(endpoints, currentState, syncState, allAttributes, attributes, lastSyncTime, pendingEvents, this.getExperimentState());
        if (connection != null) {
            this.metricStore.markSynced(syncState);
            this.eventSyncManager.handleUploadResponse(pendingEvents, connection);
        }
    }

    /**
     * disposed is set first, so the unsynchronized early checks elsewhere stop starting new work
     * before the stores are closed. There is no guard against a second call.
     */
    public synchronized void shutdown() {
        this.disposed = true;
        this.eventSyncManager.stop();
        this.metricStore.close();
        this.reporter.shutdown();
    }

    /**
     * Returns a new empty list rather than null when disposed or when there is no snapshot.
     */
    public synchronized List<ExperimentConfig> getExperiments() {
        if (this.disposed) {
            return new ArrayList<ExperimentConfig>();
        }
        final ExperimentState snapshot = this.configManager.getSnapshot();
        if (snapshot == null) {
            return new ArrayList<ExperimentConfig>();
        }
        return snapshot.getConfigs();
    }

    public synchronized RootNode getCurrentConfig() {
        return this.configManager.getCurrentState();
    }

    public synchronized void setAttribute(final String s, final Object o) {
        this.setTypedAttribute(AttributeKind.CUSTOM, s, o);
    }

    /**
     * Wraps the single pair in a SingleEntryMap and goes through setTypedAttributes.
     */
    public synchronized void setTypedAttribute(final AttributeKind kind, final String s, final Object o) {
        this.setTypedAttributes(kind, new SingleEntryMap(this, s, o));
    }

    public synchronized void setTypedAttributes(final AttributeKind kind, final Map<String, Object> map) {
        if (this.disposed) {
            return;
        }
        // A refresh runs only when the attributes actually changed and the current request is an
        // EventRequest.
        if (this.attributeStore.setAttributes(kind, map)) {
            final RootNode currentState = this.configManager.getCurrentState();
            if (currentState == null || !(currentState.getRequest() instanceof EventRequest)) {
                return;
            }
            this.refreshExperimentsWithCallback(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new AttributesSetTask(this));
        }
    }

    /**
     * Clears the given kind unconditionally. A refresh follows only when the current request is an
     * EventRequest.
     */
    public synchronized void clearAttributes(final AttributeKind kind) {
        if (this.disposed) {
            return;
        }
        this.attributeStore.clearAttributes(kind);
        final RootNode currentState = this.configManager.getCurrentState();
        if (currentState == null || !(currentState.getRequest() instanceof EventRequest)) {
            return;
        }
        this.refreshExperimentsWithCallback(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new AttributesClearedTask(this));
    }

    /**
     * If FileLocator finds a file, the DETECTED diagnostic capability is enabled.
     */
    private synchronized void detectCrashReport() {
        if (FileLocator.find(this.context, this.clientEnvironment) != null) {
            this.clientEnvironment.getCapabilities().enable(DiagnosticCode.DETECTED);
        }
    }

    private synchronized void initReflection() {
        try {
            // The class and both method names come from the string table. Each lookup failure is
            // logged with its own message.
            final Class<?> forName = Class.forName(STRINGS[28]);
            this.sdkUpdateMethod = forName.getDeclaredMethod(STRINGS[27], String.class, Map.class);
            this.sdkEnrollMethod = forName.getDeclaredMethod(STRINGS[30], String.class, String[].class);
            ApptimizeLog.logInfoRemote(ExperimentManager.logTag, STRINGS[26]);
        }
        catch (ClassNotFoundException ex) {
            ApptimizeLog.logInfoRemote(ExperimentManager.logTag, STRINGS[25]);
        }
        catch (NoSuchMethodException ex) {
            ApptimizeLog.logErrorRemote(ExperimentManager.logTag, STRINGS[29]);
        }
    }

    /**
     * Calls the two reflected static methods (null receiver). The first gets this experiment's
     * name, variant and combined name. The second gets the combined names of tests the user has
     * participated in.
     */
    public synchronized void notifyExperimentRun(final Experiment experiment) {
        if (this.sdkUpdateMethod == null || this.sdkEnrollMethod == null) {
            return;
        }
        try {
            final String target = STRINGS[12];
            final String name = experiment.getName();
            final String variantName = experiment.getVariantName();
            final Map<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put(STRINGS[14], experiment.getName());
            hashMap.put(STRINGS[11], experiment.getVariantName());
            hashMap.put(STRINGS[13], name + "" + variantName);
            this.sdkUpdateMethod.invoke(null, target, hashMap);
            final Map<String, ApptimizeTestInfo> testInfo = this.getTestInfo();
            final List<String> list = new ArrayList<String>();
            for (final String key : testInfo.keySet()) {
                final ApptimizeTestInfo apptimizeTestInfo = testInfo.get(key);
                if (apptimizeTestInfo.userHasParticipated()) {
                    list.add(apptimizeTestInfo.getTestName() + "" + apptimizeTestInfo.getEnrolledVariantName());
                }
                if (BaseRequest.controlFlag) {
                    break;
                }
            }
            this.sdkEnrollMethod.invoke(null, target, list.toArray(new String[list.size()]));
        }
        catch (IllegalAccessException ex) {
            ApptimizeLog.logErrorRemote(ExperimentManager.logTag, STRINGS[15]);
        }
        catch (InvocationTargetException ex) {
            ApptimizeLog.logErrorRemote(ExperimentManager.logTag, STRINGS[10]);
        }
    }

    /**
     * Builds an unmodifiable map keyed by experiment name, covering active ids found in the
     * current request. The dates stay null when no participation time or start time is recorded.
     * If two experiments share a name, the later one wins.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        final HashMap<String, ApptimizeTestInfo> hashMap = new HashMap<String, ApptimizeTestInfo>();
        final RootNode currentState = this.configManager.getCurrentState();
        if (currentState == null) {
            return Collections.unmodifiableMap(hashMap);
        }
        final ExperimentNode root = currentState.getRequest();
        if (!(root instanceof EventRequest)) {
            return Collections.unmodifiableMap(hashMap);
        }
        final EventRequest experiments = (EventRequest) root;
        final Map<Long, Long> participationTimes = this.timeStore.getParticipationTimes();
        for (final Long n : this.getActiveIds()) {
            final Experiment experiment = experiments.findExperiment(n.longValue());
            if (experiment == null) {
                // An active id that is missing from the request is logged with its id.
                ApptimizeLog.logErrorRemote(ExperimentManager.logTag, STRINGS[31] + n + STRINGS[32]);
                if (!BaseRequest.controlFlag) {
                    continue;
                }
            }
            Date participationDate = null;
            if (participationTimes.containsKey(n)) {
                participationDate = new Date(participationTimes.get(n).longValue());
            }
            Date startDate = null;
            if (experiment.getStartTime() != null) {
                startDate = new Date(experiment.getStartTime().longValue());
            }
            hashMap.put(experiment.getName(), new ApptimizeTestInfo(experiment.getName(), experiment.getVariantId(), experiment.getVariantName(), n, startDate, participationDate, this.timeStore.hasParticipated(n.longValue())));
            if (BaseRequest.controlFlag) {
                break;
            }
        }
        return Collections.unmodifiableMap(hashMap);
    }

    /**
     * Keyed by experiment id, and the inner maps are unmodifiable as well. Returns an empty map
     * when there is no state or the request is not an EventRequest.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentData() {
        final HashMap<Long, Map<String, Object>> hashMap = new HashMap<Long, Map<String, Object>>();
        final RootNode currentState = this.configManager.getCurrentState();
        if (currentState == null) {
            return Collections.unmodifiableMap(hashMap);
        }
        final ExperimentNode root = currentState.getRequest();
        if (!(root instanceof EventRequest)) {
            return Collections.unmodifiableMap(hashMap);
        }
        for (final Experiment experiment : ((EventRequest) root).getExperiments()) {
            final Map<String, Object> value = new HashMap<String, Object>();
            value.put(STRINGS[50], experiment.getId());
            value.put(STRINGS[51], experiment.getVariantName());
            value.put(STRINGS[52], experiment.getVariantId());
            value.put(STRINGS[49], experiment.getName());
            hashMap.put(experiment.getId(), Collections.unmodifiableMap(value));
            if (BaseRequest.controlFlag) {
                break;
            }
        }
        return Collections.unmodifiableMap(hashMap);
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setRunListener(final Apptimize.OnExperimentRunListener runListener) {
        this.runListener = runListener;
    }

    /**
     * The processed-listener methods take no lock and rely on the copy-on-write list for
     * concurrent access.
     */
    public void addProcessedListener(final Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener) {
        this.processedListeners.add(onExperimentsProcessedListener);
    }

    public void removeProcessedListener(final Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener) {
        this.processedListeners.remove(onExperimentsProcessedListener);
    }

    final synchronized Set<Long> getActiveIds() {
        return this.configManager.getEnabledIds();
    }

    public synchronized Lookup getEnvironment() {
        return this.environment;
    }

    public synchronized ExperimentState getExperimentState() {
        return this.configManager.getSnapshot();
    }

    /**
     * Returns an unmodifiable view of the custom attributes, whereas the default-attribute map
     * below is returned as the store provides it.
     */
    public synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(this.attributeStore.getAttributes());
    }

    public synchronized Map<String, Object> getDefaultAttributes() {
        return this.attributeStore.getDefaultAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(final AttributeScope scope) {
        return this.attributeStore.getAttributesFor(scope);
    }

    public synchronized Map<String, Object> getAttributesByType(final AttributeKind kind) {
        return this.attributeStore.getAttributesOfType(kind);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(this.featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getCategories() {
        return Collections.unmodifiableMap(this.categoryProvider.getCategories());
    }

    public synchronized List<Map<String, Object>> getSegments() {
        return Collections.unmodifiableList(this.segmentsProvider.getSegments());
    }
}
