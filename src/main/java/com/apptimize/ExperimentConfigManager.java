/*
 * Keeps the current experiment configuration request in one of two ConfigStore instances, a
 * default store and a staged store, and evaluates that request into an ExperimentState snapshot.
 * Incoming event requests are wrapped in a RootNode with client, user and timestamp data. While
 * the staged store is active they are saved to the default store. Otherwise, when shouldReplace
 * accepts them, they run through the listener task chain into processEvent. processEvent fills
 * value maps, enabled ids, versions and triggers through filter and handler pipelines, stores the
 * snapshot and posts a StateChange to callbacks on the main executor. When a dispatcher exists,
 * staging, deactivation, stored snapshots and published changes are also dispatched with an
 * Adler32 checksum, and applyConfig and restoreState accept the same raw shapes that those
 * dispatches send.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Scheduler supplies computeChecksum and the lifecycle hooks; most state-reading methods lock on
 * this instance, so snapshot and activeStore are read and swapped under one monitor.
 */
public class ExperimentConfigManager implements Scheduler
{

    /**
     * Store used while nothing is staged
     */
    final private ConfigStore defaultStore;

    /**
     * Points at either defaultStore or stagedStore; submitEvents swaps it to stagedStore and
     * deactivate swaps it back.
     */
    ConfigStore activeStore;
    /**
     * Store for staged state; it becomes the active store while it holds a request
     */
    final private ConfigStore stagedStore;

    /* A snapshot of the current SDK state.
     */
    private ExperimentState snapshot;

    /**
     * Receives recordEventAsync for every request staged by submitEvents and for the default
     * store's event request when deactivate runs.
     */
    final private ExperimentManager uploader;

    /**
     * Receives the locales gathered by the LocaleHandler stage during each processEvent.
     */
    final private BuildInfo tracker;

    /**
     * Updated with each request's variant states before evaluation; its current() value becomes
     * the flags of the evaluation context.
     */
    final private Reporter variantTracker;

    /**
     * Its attributes become the key sets of the evaluation context in processEvent.
     */
    private UserAttributeProvider userProvider;

    /**
     * Read by runPendingAsync when the active request is not an EventRequest; the data is parsed
     * into the snapshot by ConfigParser.loadState.
     */
    private PrefsStore fetcher;

    /**
     * Converted to a fresh ListNode chain each time runWith or runAsync builds a task.
     */
    private final List<ImageSource> listeners;
    /**
     * Passed to buildPipeline as the key given to the PipelineVisitor.
     */
    private final String sdkKey;
    /**
     * Stamped into every RootNode built by enqueueEvent and enqueue.
     */
    private final String clientId;

    /**
     * Source of executor timestamps, the main-thread executor, the error reporter and the dispatch
     * configuration.
     */
    private final ClientEnvironment settings;

    /**
     * Counts onAppForegrounded calls while staged; submitEvents resets it to zero, the first call
     * refreshes and the second deactivates.
     */
    private int pauseCount = 0;

    /**
     * A copy-on-write list lets a reader iterate a stable snapshot while addListener appends.
     */
    List<ConfigCallback> callbacks = new CopyOnWriteArrayList<ConfigCallback>();

    final static String LOGTAG = ExperimentConfigManager.class.getSimpleName();

    /**
     * Log messages and dispatch names, looked up by index, filled once by the static block below.
     */
    private static final String[] STRINGS;

    static {
        // Each entry is turned back into text by XOR-ing every character with a key that repeats
        // every five positions.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Same length as the input array, so an index means the same entry in both.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                // The key depends only on the position within the entry; for example position 7
                // gives 7 % 5 = 2 and so key 125, the same key as position 2.
                switch (position % 5) {
                    case 0:
                        key = 102;
                        break;
                    case 1:
                        key = 104;
                        break;
                    case 2:
                        key = 125;
                        break;
                    case 3:
                        key = 123;
                        break;
                    default:
                        key = 70;
                        break;
                }
                // The cast keeps the low 16 bits, so the result is still a single char.
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            // Interning makes equal results share one String instance.
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    /**
     * Stays null if building it failed; every dispatch site below checks for null first, so a
     * failed build turns dispatching off rather than failing.
     */
    private PrimaryTimer dispatcher;

    /**
     * Starts unstaged on the given store, but switches to the staged store at once if that store
     * already holds a request.
     */
    public ExperimentConfigManager(ConfigStore store,
                                   PrefsStore source,
                                   PrefsStore downloader,
                                   List<ImageSource> listeners,
                                   ExperimentManager uploader,
                                   BuildInfo tracker,
                                   Reporter variantTracker,
                                   String sdkKey,
                                   String clientId,
                                   ClientEnvironment settings,
                                   UserAttributeProvider userProvider)
    {
        // The same instance becomes both fields, so hasPendingStore is false until a swap.
        activeStore = defaultStore = store;
        this.fetcher = source;
        this.listeners = listeners;
        this.uploader = uploader;
        this.tracker = tracker;
        this.variantTracker = variantTracker;
        this.sdkKey = sdkKey;
        this.clientId = clientId;
        this.settings = settings;
        this.userProvider = userProvider;

        ApptimizeLog.verbose(LOGTAG, STRINGS[12]);
        stagedStore = new ConfigStore(downloader, settings, true);
        // A staged request found at construction puts the manager in staged mode and refreshes
        // that store.
        if (stagedStore.current() != null) {
            activeStore = stagedStore;
            stagedStore.refresh();
        }

        try {
            // Registers three reflected methods under names from STRINGS, found by parameter
            // types; a NoSuchMethodException from any lookup skips build() and leaves dispatcher
            // null.
            dispatcher = new PrimaryTimerBuilder(this)
                    .withMethod(STRINGS[11],
                            ExperimentConfigManager.class.getDeclaredMethod("",
                                                              Map.class,
                                                              Map.class,
                                                              Map.class,
                                                              Map.class,
                                                              Set.class,
                                                              Set.class,
                                                              List.class))
                    .withMethod(STRINGS[10], ExperimentConfigManager.class.getDeclaredMethod(""))
                    .withMethod(STRINGS[13],
                            ExperimentConfigManager.class.getDeclaredMethod("", Map.class))
                    .build(settings.getDispatchConfig());
        } catch (NoSuchMethodException e) {
            // Failure is logged only, not reported to the error reporter, and construction still
            // completes.
            ApptimizeLog.error(LOGTAG, STRINGS[9], e);
        }
    }

    /**
     * Hashes the enabled-id checksum and then the disabled-id checksum into one Adler32, so
     * swapping the two sets changes the value; with no snapshot, both inputs are empty sets.
     */
    @Override
    public synchronized long computeChecksum() {
        Adler32 ckm = new Adler32();
        Set<Long> enabledIds = new HashSet<Long>();
        Set<Long> disabledIds = new HashSet<Long>();
        if (snapshot != null) {
            enabledIds = snapshot.getEnabledIds();
            disabledIds = snapshot.getDisabledIds();
        }
        Codec.updateChecksum(ckm, Codec.checksum(enabledIds));
        Codec.updateChecksum(ckm, Codec.checksum(disabledIds));
        return ckm.getValue();
    }

    /**
     * The lifecycle hooks required by Scheduler do nothing in this class.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    /**
     * While staged, the event is only saved to the default store, so it shows up once deactivate
     * switches back; otherwise it goes to enqueue with allowStore false, which leaves the decision
     * to shouldReplace.
     */
    public synchronized void enqueueEvent(EventRequest eventRequest,
                                          String apptimizeId,
                                          String userId,
                                          StateChange stateChange,
                                          Set<Long> experimentIds,
                                          EvalContext evalContext)
    {
        //post or queue staged config
        if (hasPendingStore()) {
            // The timestamp comes from the executor, so stored requests share that clock.
            RootNode wrappedRequest =
                    new RootNode(clientId,
                            apptimizeId,
                            userId,
                            settings.getExecutor().getTimestamp(),
                            eventRequest,
                            experimentIds);
            defaultStore.save(wrappedRequest);
        } else {
            enqueue(eventRequest, apptimizeId, userId, false, stateChange, experimentIds, evalContext);
        }
    }

    /**
     * Re-applies whatever the active store holds and always ends by running callback, either
     * directly when the store is empty or through the task chain.
     */
    public synchronized void runPendingAsync(StateChange stateChange,
                                             Set<Long> experimentIds,
                                             EvalContext evalContext,
                                             final Runnable callback)
    {
        final RootNode state = activeStore.current();
        if (state == null) {
            ApptimizeLog.info(LOGTAG, STRINGS[8]);
            callback.run();
            return;
        }

        final ExperimentNode experimentRequest = state.getRequest();
        // Event requests are evaluated later by ApplyWhenNewerTask; any other request type only
        // reloads the snapshot from fetcher.
        if (experimentRequest instanceof EventRequest) {
            runAsync(experimentRequest,
                     new ApplyWhenNewerTask(this,
                                 experimentRequest,
                                 stateChange,
                                 state,
                                 experimentIds,
                                 evalContext,
                                 callback));
        } else {
            // Assigned before the task runs, so the snapshot already reflects the stored data when
            // CompletionLoggingTask completes.
            snapshot = ConfigParser.loadState(fetcher.read(), settings);
            runAsync(experimentRequest,
                    new CompletionLoggingTask(
                                 this,
                                 callback));
        }
    }

    /**
     * Evaluates only if nothing is stored or the stored revision is at most the request's; for
     * example, stored revision 5 with request 4 is skipped, while 5 with 5 is processed.
     */
    private synchronized void applyWhenNewer(ExperimentNode experimentRequest,
                                             StateChange stateChange,
                                             RootNode state,
                                             Set<Long> experimentIds,
                                             EvalContext evalContext)
    {
        RootNode current = getCurrentState();
        if (current == null || current.getRequest().getRevision() <= experimentRequest.getRevision()) {
            EventRequest eventRequest = (EventRequest) experimentRequest;
            processEvent(eventRequest, stateChange, state, experimentIds, evalContext);
        }
    }

    /**
     * Wraps the listener chain, the request and the subscriber in one runnable; access$200 exposes
     * it to other classes.
     */
    private static Runnable createTask(final ExperimentNode request,
                                       final ListNode<ImageSource> listeners,
                                       final Runnable subscriber)
    {
        return new MediaTask(listeners, subscriber, request);
    }

    /**
     * Same shape as createTask but builds a NetworkMediaTask.
     */
    static Runnable createNetworkTask(final ExperimentNode request,
                                      final ListNode<ImageSource> queue,
                                      final Runnable subscriber)
    {
        return new NetworkMediaTask(queue, subscriber, request);
    }

    /**
     * Calls run directly on the caller's thread; from enqueue this happens while the instance lock
     * is held.
     */
    private void runWith(ExperimentNode request, Runnable subscriber) {
        createTask(request, ListNode.fromList(listeners), subscriber).run();
    }

    /**
     * Also calls run directly, here under runPendingAsync's lock.
     */
    private void runAsync(ExperimentNode request, Runnable subscriber) {
        createNetworkTask(request, ListNode.fromList(listeners), subscriber).run();
    }

    /**
     * While a staged store is active, refreshes it on the first call
     * and deactivates it on the second.
     */
    void onAppForegrounded() {
        // Counting happens only while dispatching is enabled and a staged store is active; after
        // deactivate, hasPendingStore is false, so later calls do nothing until submitEvents
        // resets the count.
        int thresh = 2;
        if (settings.getDispatchConfig().isEnabled() && hasPendingStore()) {
            ++pauseCount;
            if (pauseCount == thresh) {
                deactivate();
            } else if (pauseCount == thresh - 1) {
                activeStore.refresh();
            }
        }
    }

    /**
     * Swaps to the staged store under the lock, then records and dispatches outside it so those
     * calls do not hold the monitor.
     */
    public void submitEvents(EventRequest eventRequest) {
        synchronized (this) {
            // Resetting here restarts the two-step foreground countdown for this new staged
            // request.
            pauseCount = 0;
            ApptimizeLog.verbose(LOGTAG, STRINGS[1]);
            activeStore = stagedStore;
            activeStore.refresh();
            activeStore.commit();
        }
        // Recorded with an empty id and a null user id, since the staged request carries no
        // RootNode here.
        uploader.recordEventAsync(eventRequest, "", null, true);

        // A JSON conversion failure is logged and reported, but the staged store stays active.
        if (dispatcher != null) try {
            dispatcher.dispatch(
                    STRINGS[2],
                    computeChecksum(),
                    JsonUtils.toMap(eventRequest.toJson()));
        } catch (JSONException e) {
            ApptimizeLog.warn(LOGTAG, STRINGS[3], e);
            settings.getErrorReporter().report(DiagnosticCode.ERROR, e);
        }
    }

    /**
     * Refreshes the store being left, switches back to the default store, and records the default
     * store's last event request with its own ids.
     */
    public void deactivate() {
        RootNode lastState;
        ExperimentNode request = null;
        synchronized (this) {
            // Runs before the swap, so it refreshes the staged store when one is active, or the
            // default store otherwise.
            activeStore.refresh();
            activeStore = defaultStore;
            lastState = activeStore.current();
            if (lastState != null) {
                request = lastState.getRequest();
            }
        }
        // instanceof is false for null, so an empty default store records nothing.
        if (request instanceof EventRequest) {
            this.uploader.recordEventAsync((EventRequest) request, lastState.getApptimizeId(), lastState.getUserId(), true);
        }

        // The one-element array sends a single null argument, the same value applyConfig treats as
        // a request to deactivate.
        if (dispatcher != null) dispatcher.dispatch(
                STRINGS[5],
                computeChecksum(),
                new Object[] {null});
    }

    /**
     * A null map deactivates; otherwise the map is parsed as an EventRequest and staged through
     * submitEvents.
     */
    public void applyConfig(Map<Object, Object> request) {
        if (request == null) {
            deactivate();
        } else {
            EventRequest config = null;
            try {
                config = EventRequest.fromJson(JsonUtils.toJsonObject(request), settings);
            } catch (JSONException e) {
                ApptimizeLog.warn(LOGTAG, STRINGS[4], e);
                settings.getErrorReporter().report(DiagnosticCode.ERROR, e);
            }

            // A map that failed to parse has already been logged and reported, and leaves the
            // current state unchanged.
            if (config != null) {
                submitEvents(config);
            }
        }
    }

    /**
     * Wraps the request and, unless allowStore is set or shouldReplace accepts it, stops early;
     * accepted requests run through the listener chain into ProcessEventTask.
     */
    synchronized void enqueue(EventRequest request,
                              String apptimizeId,
                              String userId,
                              boolean allowStore,
                              StateChange stateChange,
                              Set<Long> experimentIds,
                              EvalContext evalContext)
    {
        RootNode current = activeStore.current();
        RootNode wrappedRequest =
                new RootNode(clientId,
                        apptimizeId,
                        userId,
                        settings.getExecutor().getTimestamp(),
                        request,
                        experimentIds);

        // On this branch current cannot be null, because shouldReplace returns true for null; for
        // example, with current at revision 7 and the same ids, a revision 7 request is saved and
        // a revision 6 request is dropped.
        if (!(allowStore || shouldReplace(current, wrappedRequest))) {
            // An older config than the current one is ignored; the same revision only refreshes the stored copy
            if (request.getRevision() == current.getRequest().getRevision()) {
                activeStore.save(wrappedRequest);
            }
            return;
        }

        // Captured before the task is built so ProcessEventTask receives the revision this request
        // had when it was queued.
        final int revision = request.getRevision();

        runWith(request, new ProcessEventTask(this,
                revision,
                wrappedRequest,
                request,
                stateChange,
                experimentIds,
                evalContext));
    }

    /**
     * Converts each value to JSON and then to a plain map with keys unchanged; a JSONException
     * from any value aborts the whole conversion.
     */
    private static Map<String, Map<Object, Object>> toRawMap(Map<String, ExperimentValue> audienceMap)
            throws JSONException
    {
        Map<String, Map<Object, Object>> stringMap = new HashMap<String, Map<Object, Object>>();
        for (Map.Entry<String, ExperimentValue> entry : audienceMap.entrySet()) {
            stringMap.put(entry.getKey(),
                          JsonUtils.toMap(entry.getValue().toJson()));
        }

        return stringMap;
    }

    /**
     * Reverses toRawMap; a parsed value that is not an ExperimentValue becomes a JSONException, so
     * callers handle one failure type.
     */
    private Map<String, ExperimentValue> fromRawMap(Map<String, Map<Object, Object>> stringMap)
            throws JSONException
    {
        Map<String, ExperimentValue> audienceMap = new HashMap<String, ExperimentValue>();
        for (Map.Entry<String, Map<Object, Object>> entry : stringMap.entrySet()) {
            try {
                ExperimentValue audienceValue =
                        (ExperimentValue) ValueParser.parse(JsonUtils.toJsonObject(entry.getValue()),
                                                              settings);
                audienceMap.put(entry.getKey(), audienceValue);
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }

        return audienceMap;
    }

    /**
     * Rebuilds the snapshot from the raw maps and lists that storeState dispatches, in the same
     * argument order.
     */
    private synchronized void restoreState(Map<Object, Object> rawCandidate,
                                           Map<String, Map<Object, Object>> rawAudiences,
                                           Map<String, Map<Object, Object>> rawFeatureValues,
                                           Map<String, Long> featureIds,
                                           Set<Long> enabledIds,
                                           Set<String> enabledVersions,
                                           List<Object> rawTriggers)
    {
        try {
            // The field is assigned only after every part has parsed, so any failure keeps the
            // previous snapshot whole.
            snapshot =
                    new ExperimentState(RootNode.fromJson(
                            JsonUtils.toJsonObject(rawCandidate),
                            settings),
                            fromRawMap(rawAudiences),
                            fromRawMap(rawFeatureValues),
                            featureIds,
                            enabledIds,
                            enabledVersions,
                            ExperimentConfig.fromJsonArray(JsonUtils.toJsonArray(rawTriggers)));
        } catch (JSONException e) {
            ApptimizeLog.warn(LOGTAG, STRINGS[15], e);
            settings.getErrorReporter().report(DiagnosticCode.ERROR, e);
        } catch (ConditionException e) {
            ApptimizeLog.warn(LOGTAG, STRINGS[14], e);
            settings.getErrorReporter().report(DiagnosticCode.ERROR, e);
        }
    }

    /**
     * Replaces the snapshot and then dispatches the same data in raw form, in the order
     * restoreState expects.
     */
    private synchronized void storeState(RootNode candidate,
                                         Map<String, ExperimentValue> variableValues,
                                         Map<String, ExperimentValue> featureValues,
                                         Map<String, Long> featureIds,
                                         Set<Long> enabledExperiments,
                                         Set<String> enabledVersions,
                                         List<ExperimentConfig> triggers)
    {
        snapshot =
                new ExperimentState(candidate,
                                    variableValues,
                                    featureValues,
                                    featureIds,
                                    enabledExperiments,
                                    enabledVersions,
                                    triggers);
        // computeChecksum runs after the assignment above, so the dispatched checksum covers the
        // new ids.
        if (dispatcher != null) try {
            dispatcher.dispatch(
                    STRINGS[17],
                    computeChecksum(),
                    JsonUtils.toMap(candidate.toJson()),
                    toRawMap(variableValues),
                    toRawMap(featureValues),
                    featureIds,
                    enabledExperiments,
                    enabledVersions,
                    JsonUtils.toList(ExperimentConfig.toJsonArray(triggers)));
        } catch (JSONException e) {
            ApptimizeLog.warn(LOGTAG, STRINGS[16], e);
            settings.getErrorReporter().report(DiagnosticCode.ERROR, e);
        }
    }

    /**
     * Evaluates one event request into the full snapshot; it is reached from applyWhenNewer or
     * through access$500, always under the instance lock.
     */
    private synchronized void processEvent(EventRequest request,
                                           StateChange stateChange,
                                           RootNode candidate,
                                           Set<Long> experimentIds,
                                           EvalContext context)
    {
        // Copied so that appending expired changes below never alters the list inside stateChange.
        List<VariantChange> variants = new ArrayList<VariantChange>(stateChange.getChanges());
        Map<Long, VariantChange> previousVariants = stateChange.getCurrent();
        // Updated before the context is built, so the flags below already include this request's
        // variant states.
        variantTracker.update(request.getVariantStates(), context);
        // The request revision becomes the context depth, alongside flags and user attribute key
        // sets.
        context = context.withFlags(variantTracker.current())
                .withKeySets(userProvider.attributes())
                .withDepth(request.getRevision());

        // These accumulators start empty and are filled only by the pipelines and loops below.
        Map<String, ExperimentValue> audienceMap = new HashMap<String, ExperimentValue>();
        Map<String, ExperimentValue> featureValueMap = new HashMap<String, ExperimentValue>();
        Map<String, Long> featureIds = new HashMap<String, Long>();
        Map<Long, VariantChange> experiments = new HashMap<Long, VariantChange>();
        Set<Long> enabledIds = new HashSet<Long>();
        Set<Long> disabledIds = new HashSet<Long>();
        List<ExperimentConfig> triggers = new ArrayList<ExperimentConfig>();
        ApptimizeContext locale = ApptimizeContext.create();
        // True when any request-level condition fails or yields null; a null condition list counts
        // as matching, so that request is never outdated.
        boolean isOutdatedRequest = !allMatch(request.getConditions(), context);

        // Feature values are computed only when no specific experiment ids were given.
        if (experimentIds.isEmpty()) {
            runAnalysis(request, featureValueMap, featureIds, triggers, context, settings);
        }

        final Set<String> enabledVersions = collectVersions(request, experimentIds, context);
        buildPipeline(request,
                    previousVariants,
                    experiments,
                    audienceMap,
                    enabledIds,
                    featureIds,
                    triggers,
                    locale,
                    experimentIds,
                    context,
                    sdkKey,
                    settings);

        // Triggers whose conditions match
        for (TriggerRule p : request.getTriggerRules()) {
            // Any-condition triggers fire even for an outdated request, while all-condition
            // triggers need the request's own conditions to pass; an empty all list passes
            // whenever the request is not outdated.
            if (anyMatch(p.getAnyConditions(), context)
                    || (allMatch(p.getAllConditions(), context) && !isOutdatedRequest)) {
                triggers.add(p.getTrigger());
            }
        }

        // Expired changes that were not replaced
        for (Map.Entry<Long, VariantChange> ex : previousVariants.entrySet()) {
            // Previous variants that the pipeline did not produce again become changes; for
            // example, previous ids {1, 2} with new experiments {2} append the change for id 1.
            if (!experiments.containsKey(ex.getKey())) {
                variants.add(ex.getValue());
            }
        }

        tracker.track(locale.getLocales());
        // The snapshot is stored before publishing, so the checksum sent by publishSnapshot
        // reflects it.
        storeState(candidate,
                audienceMap,
                featureValueMap,
                featureIds,
                enabledIds,
                enabledVersions,
                triggers);
        publishSnapshot(new StateChange(experiments, variants, -1L));

        ApptimizeLog.debug(LOGTAG, STRINGS[7] + enabledVersions);
        ApptimizeLog.trace(LOGTAG, STRINGS[6]);
    }

    /**
     * True if any condition matches.
     */
    private static boolean anyMatch(List<Condition> conditions, EvalContext context) {
        for (Condition condition : conditions) {
            final Boolean matches = condition.matches(context);
            if (matches != null && matches) {
                return true;
            }
        }

        return false;
    }

    /**
     * True if all conditions match, or if there are no conditions
     */
    private static boolean allMatch(List<Condition> conditions, EvalContext context) {
        // A null result counts as failure; for example, results [true, null] return false.
        if (conditions == null) {
            return true;
        }

        for (Condition condition : conditions) {
            final Boolean matches = condition.matches(context);
            if (matches == null || !matches) {
                return false;
            }
        }

        return true;
    }

    /**
     * The same filter instances are given both to the collector and to the visitor, so they share
     * state during one walk of the request.
     */
    private static Set<String> collectVersions(EventRequest request,
                                               Set<Long> experimentIds,
                                               EvalContext context)
    {
        VersionCollector collector = new VersionCollector();
        ExperimentIdFilter idFilter = new ExperimentIdFilter(experimentIds);
        VersionCollector._access$602(collector, idFilter);
        ContextFilter contextFilter = new ContextFilter(context);
        VersionCollector._access$702(collector, contextFilter);
        CollectingVisitor visitor = new CollectingVisitor(collector);
        visitor.addFilter(idFilter);
        visitor.addFilter(contextFilter);
        request.accept(visitor);
        return VersionCollector._access$800(collector);
    }

    /**
     * Builds the request pipeline and runs it over the request
     */
    private static void buildPipeline(EventRequest request,
                                      Map<Long, VariantChange> previousVariants,
                                      Map<Long, VariantChange> experiments,
                                      Map<String, ExperimentValue> audienceMap,
                                      Set<Long> enabledIds,
                                      Map<String, Long> featureIds,
                                      List<ExperimentConfig> triggers,
                                      ApptimizeContext locale,
                                      Set<Long> experimentIds,
                                      EvalContext context,
                                      String apptimizeKey,
                                      ClientEnvironment settings)
    {
        // Final stage; it fills the previous-variant comparison, experiments, enabled ids,
        // audience values, feature ids and triggers passed in.
        final ConfigBuilder end = new ConfigBuilder(previousVariants,
                experiments,
                enabledIds,
                audienceMap,
                featureIds,
                triggers,
                settings);

        // Chain order is the preview handler first, then the config builder, then the locale
        // handler.
        final PreviewHandler previewStage = new PreviewHandler(null);
        final LocaleHandler sdkStage = new LocaleHandler(locale);

        final HandlerChain middle = new HandlerChain(previewStage,
                new HandlerChain(end, sdkStage));

        final ContextFilter contextFilter = new ContextFilter(context);
        final NestedFilter nestedFilter = new NestedFilter();
        final EligibilityFilter eligibilityFilter = new EligibilityFilter();
        final ExperimentIdFilter idFilter = new ExperimentIdFilter(experimentIds);
        final TriggerFilter triggerFilter = new TriggerFilter();

        // Filters are added in the order context, id, nested, eligibility, trigger.
        final PipelineVisitor storeStage = new PipelineVisitor(apptimizeKey, middle);
        storeStage.addFilter(contextFilter);
        storeStage.addFilter(idFilter);
        storeStage.addFilter(nestedFilter);
        storeStage.addFilter(eligibilityFilter);
        storeStage.addFilter(triggerFilter);

        // These links run before request.accept starts the walk; nestedFilter also receives
        // storeStage, so the visitor and its filters refer to each other.
        EligibilityFilter._access$1102(eligibilityFilter, nestedFilter);
        EligibilityFilter._access$1202(eligibilityFilter, contextFilter);
        EligibilityFilter._access$1302(eligibilityFilter, idFilter);
        NestedFilter._access$1402(nestedFilter, storeStage);
        PreviewHandler._access$1502(previewStage, contextFilter);
        PreviewHandler._access$1602(previewStage, idFilter);
        PreviewHandler._access$1702(previewStage, eligibilityFilter);
        LocaleHandler._access$1802(sdkStage, eligibilityFilter);
        ConfigBuilder._access$1902(end, triggerFilter);
        ConfigBuilder._access$2002(end, eligibilityFilter);

        // Start processing
        request.accept(storeStage);
    }

    /**
     * Walks the request with context and feature filters into a FeatureBuilder that fills
     * featureMap, featureIds and triggers; the builder receives the same filter instances the
     * visitor uses.
     */
    private static void runAnalysis(EventRequest request,
                                    Map<String, ExperimentValue> featureMap,
                                    Map<String, Long> featureIds,
                                    List<ExperimentConfig> triggers,
                                    EvalContext context,
                                    ClientEnvironment settings)
    {
        final FeatureBuilder end = new FeatureBuilder(featureMap,
                                             featureIds,
                                             triggers,
                                             settings);
        final FeatureFilter featureFilter = new FeatureFilter();
        FeatureBuilder._access$2102(end, featureFilter);
        final ContextFilter contextFilter = new ContextFilter(context);
        FeatureBuilder._access$2202(end, contextFilter);
        request.accept(new FeatureVisitor(end).addFilter(contextFilter).addFilter(featureFilter));
    }

    /**
     * Returns true if there is no current state, the request is newer, the
     * current state is not an event request, or the identifiers differ.
     */
    private static boolean shouldReplace(RootNode current,
                                         RootNode request)
    {
        // Checks run in order; for example, a current event request at revision 3 with the same
        // ids and an incoming revision 3 returns false, while a different user id returns true.
        if (current == null) {
            return true;
        }

        if (request.getRequest().getRevision() > current.getRequest().getRevision()) {
            return true;
        }

        if (!(current.getRequest() instanceof EventRequest)) {
            return true;
        }

        if (!request.getApptimizeId().equals(current.getApptimizeId())) {
            return true;
        }

        return !request.getUserId().equals(current.getUserId());
    }

    /**
     * Synchronized like the other mutators, though the list would accept concurrent adds on its
     * own.
     */
    public synchronized void addListener(ConfigCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Callbacks run later on the main executor; the dispatch sends only the name and the checksum.
     */
    private synchronized void publishSnapshot(final StateChange change) {
        settings.getExecutor().post(ExecutorHolder.MAIN,
                          new NotifyCallbacksTask(this, change));

        if (this.dispatcher != null) this.dispatcher.dispatch(STRINGS[0],
                computeChecksum());
    }

    /**
     * Posts a FlushPendingTask for this manager to the main executor.
     */
    private synchronized void flushPending() {
        settings.getExecutor().post(ExecutorHolder.MAIN,
                          new FlushPendingTask(this));
    }

    /**
     * Compares by identity, so only the swaps in submitEvents, deactivate or the constructor
     * change the result.
     */
    synchronized final boolean hasPendingStore() {
        return activeStore != defaultStore;
    }

    public synchronized RootNode getCurrentState() {
        return activeStore.current();
    }

    /**
     * Returns an empty, immutable set when there is no snapshot yet.
     */
    public synchronized Set<Long> getEnabledIds() {
        if (snapshot != null) {
            return snapshot.getEnabledIds();
        } else {
            return Collections.emptySet();
        }
    }

    public synchronized ExperimentState getSnapshot() {
        return snapshot;
    }

    /**
     * Lets other classes reach the private applyWhenNewer, and with it the revision check.
     */
    static void access$100(ExperimentConfigManager manager,
                           ExperimentNode request,
                           StateChange stateChange,
                           RootNode state,
                           Set experimentIds,
                           EvalContext context)
    {
        manager.applyWhenNewer(request, stateChange, state, experimentIds, context);
    }

    static Runnable access$200(ExperimentNode request, ListNode listeners, Runnable subscriber) {
        return createTask(request, listeners, subscriber);
    }

    /**
     * Lets other classes call the private processEvent, which runs under this manager's lock.
     */
    static void access$500(ExperimentConfigManager manager,
                           EventRequest request,
                           StateChange stateChange,
                           RootNode candidate,
                           Set experimentIds,
                           EvalContext context)
    {
        manager.processEvent(request, stateChange, candidate, experimentIds, context);
    }

}
