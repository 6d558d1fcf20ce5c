/*
 * Builds outgoing requests, numbers and timestamps them, and stores them in a local cache for
 * upload. Public send methods pass a builder through dispatchRequest, which stamps wall, event,
 * uptime and boot times, then enqueueRequest hands it to the task runner inside a RequestTask.
 * processRequest takes the same builder and mode, assigns the next sequence number, caps the
 * pending count and adds the request to the cache. After an upload, handleUploadResponse reports
 * the sent batch, caches a timestamp request and recounts pending events. lastSequence,
 * lastServerTime, batchCount and attributes are shared state, and every method that touches them
 * is synchronized on the instance.
 */
package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EventSyncManager {
    private static final String logTag = EventSyncManager.class.getSimpleName();
    // encoded string table, decoded once when the class is loaded
    private static final String[] strings;
    private final PrefsStore storage;
    private final DefaultScheduler attributeStore;
    private final SegmentStore segmentStore;
    // will be initialized in constructor,
    // should be read-only afterwards.
    private final EventCache cache;
    /**
     * Stays null if the constructor's method lookup throws, because the assignment is then
     * skipped.
     */
    SecondaryTimer dispatcher;
    final ClientEnvironment context;
    private final ExecutorRunner taskRunner;
    /**
     * Volatile so that stop() is seen by tasks already on the runner. processRequest,
     * recordSequence and both dispatch methods return at once once this is set.
     */
    private volatile boolean stopped = false;
    /**
     * Highest sequence number handed out so far. It is restored from the saved config and raised
     * by one in assignSequence.
     */
    private long lastSequence;
    /**
     * Last event time given to a request. applyTimestamps keeps event times strictly rising
     * against this value.
     */
    private long lastServerTime;
    private long serverVersion;
    /**
     * Count of requests cached but not yet confirmed sent. processRequest raises it by one and
     * handleUploadResponse resets it from the transport and cache.
     */
    private int batchCount;
    /**
     * Attributes of the last cached request. checkAttributes compares each new request against
     * these.
     */
    private Map<String, Object> attributes;
    /**
     * Wall-clock time at boot, taken once at class load. For example, wall time 1,000,000 and
     * elapsed 400,000 give 600,000. Later changes to the clock do not update it.
     */
    private static final long clockOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    private boolean paused = false;
    /**
     * scheduleSync swaps in a fresh latch, and markReady counts down whichever latch is current at
     * that moment.
     */
    CountDownLatch readyLatch = new CountDownLatch(1);

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each character with a key picked by its index modulo 5, so the keys repeat every five
     * characters. For example, index 7 gives 7 % 5 = 2 and uses key 51. The result is interned.
     */
    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public EventSyncManager(final PrefsStore storage,
                            final DefaultScheduler attributeStore,
                            final SegmentStore segmentStore,
                            final SessionRegistry registry,
                            final ClientEnvironment context,
                            final EventCache cache,
                            final ExecutorRunner taskRunner) {
        this.storage = storage;
        this.attributeStore = attributeStore;
        this.segmentStore = segmentStore;
        lastSequence = 0;
        lastServerTime = 0;
        batchCount = 0;
        this.context = context;
        this.cache = cache;
        this.taskRunner = taskRunner;
        try {
            // If the method lookup throws, the error is logged remotely and the dispatcher is left
            // unset.
            dispatcher = new SecondaryTimerBuilder(this).withMethod(strings[1],
                            EventSyncManager.class.getDeclaredMethod("", QueryBuilder.class, DispatchMode.class))
                    .build(context.getSession());
        } catch (final NoSuchMethodException e) {
            ApptimizeLog.logErrorRemote(logTag, strings[2], e);
        }
        // The transport is opened only long enough to read the saved config and pending count, and
        // it is stopped in the finally block even when parsing throws.
        Transport transport = storage.getSession().getTransport();
        try {
            final JSONObject config = transport.getConfig();
            int batchCount = transport.getPendingCount();
            transport.start();
            // With no saved config, the sequence, time and batch count stay at zero, even when the
            // transport reports pending events.
            if (config != null) {
                lastSequence = BaseRequest.parseSequence(config);
                lastServerTime = BaseRequest.parseServerTime(config);
                attributes = Collections.unmodifiableMap(new HashMap<>(BaseRequest.parseAttributes(config)));
                this.batchCount = batchCount;
            }
        } catch (final JSONException e) {
            ApptimizeLog.logErrorRemote(logTag, strings[0], e);
        } finally {
            transport.stop();
        }
        // Snapshot of the restored sequence. It is sent unchanged in every SYNC diagnostic.
        serverVersion = lastSequence;
        registry.register(this);
    }

    public synchronized void stop() {
        stopped = true;
        cache.close();
    }

    public void scheduleSync() {
        readyLatch = new CountDownLatch(1);
        taskRunner.submit(new ScheduleTask(this));
    }

    public void markReady() {
        readyLatch.countDown();
    }

    /**
     * Steps run in order: the sequence number is assigned before build, the request is capped, its
     * attributes are checked, and it is cached and passed to the segment store. The count is
     * raised by one, and SYNC mode flushes the cache immediately.
     */
    private synchronized void processRequest(final QueryBuilder<?, ?> builder,
                             final DispatchMode mode) {
        if (stopped) return;
        context.getSession().checkActive();
        assignSequence(builder);
        BaseRequest request = builder.build();
        int kind = request.getKind();
        // Sends a SYNC diagnostic and logs it when the built request's number is above
        // lastSequence.
        if (lastSequence < request.sequenceNumber) {
            Map<String,Object> params = new HashMap<>();
            params.put(strings[25], strings[21]);
            params.put(strings[20], serverVersion);
            params.put(strings[22], lastSequence);
            params.put(strings[23], batchCount);
            params.put(strings[24], request.sequenceNumber);
            context.getAnalytics().track(DiagnosticCode.SYNC, params);
            ApptimizeLog.logError(logTag, strings[26] + params);
        }
        // at 1000 pending events the request is replaced by a batch request; beyond that it is dropped
        if (batchCount == 1000 && kind != 12) {
            // Exactly at 1000 pending, unless the kind is 12, the built request is discarded and a
            // batch request of size 1000 is cached instead. The batch request takes the next
            // number, so if the discarded request had 41, the batch gets 42.
            request = buildBatchRequest(batchCount);
        } else if (batchCount > 1000) {
            // Above 1000 the request is dropped, but its sequence number has already been used. A
            // kind-12 request at exactly 1000 is still cached, which raises the count to 1001.
            ApptimizeLog.logWarningRemote(logTag, strings[19]);
            return;
        }
        checkAttributes(request);
        cache.add(request);
        try {
            segmentStore.handle(request.getPayload());
        } catch (final JSONException e) {
            ApptimizeLog.logWarning(logTag, strings[18], e);
        }
        ++batchCount;
        // Remembered so that the next request's attributes are compared against this one.
        attributes = request.getAttributes();
        if (mode == DispatchMode.SYNC) {
            cache.flush();
        }
    }

    protected synchronized void enqueueRequest(final QueryBuilder<?, ?> builder,
                                               final DispatchMode mode) {
        // The builder is built once here only to read its kind. Each enqueue overwrites paused, so
        // any request of another kind clears it.
        paused = builder.build().getKind() == 14;
        Codec.checkSerializable(builder);
        taskRunner.submit(new RequestTask(this, builder, mode));
    }

    private synchronized void checkAttributes(final BaseRequest request) {
        context.getSession().checkActive();
        if (attributes != null && !MapComparator.equalMaps(request.getAttributes(), attributes)) {
            // A mismatch is logged locally, except for the request whose name matches strings[4]
            // or the one with sequence number 1. When no attributes are known yet, the check is
            // skipped.
            if (!request.getName().equals(strings[4]) && request.sequenceNumber != 1) {
                ApptimizeLog.logErrorLocal(logTag, strings[3]);
            }
        }
    }

    protected synchronized void sendEvent(final String name,
                                          final EventType kind,
                                          final Map<String, Object> params) {
        // Goes through dispatchRequest with the current clock and is flushed at once (SYNC).
        dispatchRequest(
                EventRequestBuilder.create().setName(name)
                       .setKind(kind)
                       .setParams(params),
                DispatchMode.SYNC);
    }

    protected synchronized void sendCustomEvent(final String name,
                                                final Map<String, Object> params) {
        // Queued with ASYNC mode, so it stays in the cache until a later SYNC request or an
        // explicit flush.
        dispatchRequest(
                CustomEventBuilder.create().setName(name)
                       .setParams(params),
                DispatchMode.ASYNC);
    }

    protected synchronized void sendHeartbeat(final long since) {
        dispatchRequest(DurationRequest.create().setDuration(since), DispatchMode.SYNC);
    }

    protected synchronized void sendConfigRequest() {
        dispatchRequest(ApiRequest.createDefault(), DispatchMode.ASYNC);
    }

    protected synchronized void flushEvents() {
        dispatchRequest(FlushRequestBuilder.create(), DispatchMode.SYNC);
    }

    protected synchronized void sendRevision(final int revision, final Set<Long> ids) {
        dispatchRequest(
                PagingRequest.create().setPage(revision)
                       .setKeys(ids),
                DispatchMode.SYNC);
    }

    /**
     * Runs when applyTimestamps sees the clock move back 60 seconds or more. It records the old
     * and new times and enqueues the request directly, so it is not stamped again. For example,
     * with lastServerTime 200,000 and now 100,000, sequence is 200,001 and last sequence is
     * 100,000.
     */
    private synchronized void recordSequence(final long now, final long nowUptime) {
        if (stopped) return;
        final SequenceBuilder builder = SequenceRequest.create();
        final long previous = lastServerTime + 1;
        builder.setEventTime(now);
        // lastServerTime drops to now here. In the example, the caller's next check then finds
        // 100,000 is not greater, and moves to 100,001.
        lastServerTime = now;
        builder.setUptime(nowUptime);
        builder.setBootTime(clockOffset);
        attachClockTime(builder);
        builder.setSequence(previous).setLastSequence(now);
        enqueueRequest(builder, DispatchMode.ASYNC);
    }

    /**
     * Used when the pending count reaches 1000. The batch request is stamped and numbered like any
     * other request before its size is set.
     */
    private synchronized BaseRequest buildBatchRequest(final int batchSize) {
        context.getSession().checkActive();
        BatchBuilder batchRequestBuilder = BatchRequest.create();
        stampRequest(batchRequestBuilder);
        assignSequence(batchRequestBuilder);
        return batchRequestBuilder.setSize(batchSize).build();
    }

    private synchronized BaseRequest parseResponse(final List<JSONObject> batch,
                                                   final HttpURLConnection connection) {
        context.getSession().checkActive();
        // -1 marks an empty batch or an entry whose sequence cannot be parsed, and is passed on
        // unchanged.
        long parsedSequence = -1;
        long lastEntrySequence = -1;
        try {
            parsedSequence = batch.isEmpty() ? -1 : BaseRequest.parseSequence(batch.get(0));
        } catch (final JSONException e) {
            ApptimizeLog.logErrorRemote(logTag, strings[12], e);
        }
        try {
            lastEntrySequence = batch.isEmpty() ? -1 : BaseRequest.parseSequence(batch.get(batch.size() - 1));
        } catch (final JSONException e) {
            ApptimizeLog.logErrorRemote(logTag, strings[7], e);
        }
        long serverHeaderTime = -1;
        // The response header is parsed with pattern strings[14] in US locale. A missing or
        // unparsable header leaves the server time at -1.
        String dateHeader = connection.getHeaderField(strings[9]);
        if (dateHeader != null) {
            try {
                serverHeaderTime = new SimpleDateFormat(strings[14], Locale.US).parse(dateHeader).getTime();
            } catch (final ParseException e) {
                ApptimizeLog.logError(logTag, strings[8] + dateHeader, e);
                if (BaseRequest.skipChecks)
                    ApptimizeLog.logInfo(logTag, strings[13]);
            }
        } else ApptimizeLog.logInfo(logTag, strings[13]);
        TimestampBuilder timestampRequestBuilder = TimestampRequest.create();
        stampRequest(timestampRequestBuilder);
        assignSequence(timestampRequestBuilder);
        BaseRequest request = timestampRequestBuilder.setServerTime(serverHeaderTime)
                                               .setFirstTime(parsedSequence).setLastTime(lastEntrySequence).build();
        // Sends a SYNC diagnostic when the last uploaded entry's sequence is at or above the new
        // timestamp request's number.
        if (lastEntrySequence >= request.sequenceNumber) {
            Map<String,Object> params = new HashMap<>();
            params.put(strings[11], strings[6]);
            params.put(strings[15], serverVersion);
            params.put(strings[17], lastSequence);
            params.put(strings[16], batchCount);
            params.put(strings[10], request.sequenceNumber);
            context.getAnalytics().track(DiagnosticCode.SYNC, params);
            ApptimizeLog.logError(logTag, strings[5] + params);
        }
        return request;
    }

    protected synchronized void sendAckEvents(final Set<Long> clientIds) {
        dispatchRequest(
                IdRequest.create().setIds(clientIds)
                       .withExtras(attributeStore.getAttributesFor(AttributeScope.event())),
                DispatchMode.SYNC);
    }

    protected synchronized void sendEvents(final List<Variant> events) {
        // While the most recent enqueue was kind 14, events are skipped unless
        // BaseRequest.skipChecks is set.
        if (paused) {
            ApptimizeLog.logDebug(logTag, strings[27]);
            if (!BaseRequest.skipChecks) {
                return;
            }
        }
        dispatchRequest(EventsRequestBuilder.create().setEvents(events),
                        DispatchMode.ASYNC);
    }

    protected synchronized void onEventsQueued(@SuppressWarnings("UnusedParameters") final List<Variant> events) {
        // nothing to do for now
    }

    protected synchronized void dispatchRequest(final QueryBuilder<?, ?> builder,
                                                final DispatchMode mode) {
        if (stopped) return;
        stampRequest(builder);
        enqueueRequest(builder, mode);
    }

    /**
     * Uses the builder's own wall time and uptime instead of the current clock, but the value
     * still passes through the same rising-time adjustment.
     */
    protected synchronized void dispatchRequestTimed(final QueryBuilder<?,?> builder,
                                                     final DispatchMode mode) {
        if (stopped) return;
        stampAndRecord(builder, builder.getWallTime(), builder.getUptime());
        enqueueRequest(builder, mode);
    }

    private synchronized void stampRequest(final QueryBuilder<?, ?> builder) {
    	// Stamps with the current wall time and elapsed realtime since boot.
    	stampAndRecord(builder, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }
    
    private synchronized void stampAndRecord(final QueryBuilder<?, ?> builder,
    								final long now,
                            final long nowUptime) {
        applyTimestamps(builder, now, nowUptime);
        attachClockTime(builder);
    }

    private synchronized void applyTimestamps(final QueryBuilder<?, ?> builder, final long now, final long nowUptime) {
        // A clock that moved back by at least 60,000 ms from the last event time first records a
        // sequence request.
        if (now <= lastServerTime-60000) {
            recordSequence(now, nowUptime);
        }
        builder.setWallTime(now);
        // Keeps event times strictly rising. With lastServerTime 5000, now 6000 gives 6000 (6001
        // under skipChecks), while now 5000 gives 5001.
        if (now > lastServerTime) {
            builder.setEventTime(now);
            lastServerTime = now;
            if (BaseRequest.skipChecks) {
                ++lastServerTime;
                builder.setEventTime(lastServerTime);
            }
        } else {
            ++lastServerTime;
            builder.setEventTime(lastServerTime);
        }
        builder.setUptime(nowUptime);
        builder.setBootTime(clockOffset);
    }

    private synchronized void attachClockTime(final QueryBuilder<?, ?> builder) {
        builder.setClockStamp(attributeStore.getAttributesFor(AttributeScope.event()));
    }

    /**
     * Numbers are consecutive. After restoring 40, the next request gets 41 and lastSequence
     * becomes 41.
     */
    private synchronized void assignSequence(final QueryBuilder<?, ?> builder) {
        builder.setSequenceNumber(lastSequence + 1);
        ++lastSequence;
    }

    protected synchronized List<JSONObject> loadStoredEvents() {
        context.getSession().checkActive();
        // The cache is flushed first so that cached requests reach the transport before it is
        // drained. The transport is stopped in the finally block even if draining throws.
        cache.flush();
        final Transport transport = storage.getSession().getTransport();
        List<JSONObject> batch = new ArrayList<>();
        try {
            batch = transport.drainEvents();
            transport.start();
        } finally {
            transport.stop();
        }
        return batch;
    }

    protected synchronized boolean hasPendingEvents() {
        // Returns false without opening the transport while the session is not ready.
        if (!context.getSession().isReady())
            return false;
        return countPendingEvents() != 0;
    }

    protected synchronized int countPendingEvents() {
        context.getSession().checkActive();
        final Transport transport = storage.getSession().getTransport();
        int count = 0;
        try {
            count = transport.getPendingCount();
            transport.start();
        } finally {
            transport.stop();
        }
        // Counts events held by the transport plus those still in the local cache.
        return count + cache.count();
    }

    protected synchronized void handleUploadResponse(final List<JSONObject> events,
                                                     final HttpURLConnection connection) {
        BaseRequest request;
        int eventCount = 0;
        // Read before any work, because the flag may be flipped at the end of this method.
        boolean skipChecks = BaseRequest.skipChecks;
        context.getSession().checkActive();
        // The timestamp request is built and numbered before the callback processes the sent
        // events.
        request = parseResponse(events, connection);
        boolean committed = false;
        final ResultCallback callback = storage.getSession().getCallback();
        try {
            callback.onJsonResults(events);
            eventCount = callback.getPendingCount() + cache.count();
            // Warns when the remaining count plus the sent count differs from the tracked
            // batchCount.
            if (eventCount + events.size() != batchCount) {
                ApptimizeLog.logWarning(logTag, strings[29] + eventCount + strings[30] + events.size() + strings[28] + batchCount);
            }
            // at 1000 pending events a batch request is queued; beyond that nothing is queued
            if (eventCount == 1000)
                request = buildBatchRequest(eventCount);
            else if (eventCount > 1000)
                request = null;
            // Unless replaced by a batch request or dropped above 1000, the timestamp request is
            // cached like a normal request.
            if (request != null) {
                checkAttributes(request);
                cache.add(request);
                attributes = request.getAttributes();
            }
            cache.bind(callback);
            callback.start();
            // Set only after callback.start returns, so the cache is committed only when every
            // step in the try block succeeded.
            committed = true;
        } finally {
            callback.stop();
            if (committed)
                cache.commit();
            // Recomputed from the transport and cache whether or not the commit happened.
            batchCount = countPendingEvents();
        }
        if (ApptimizeLog.remoteEnabled) {
            // With remote logging on, the flag becomes the opposite of the value read at entry.
            BaseRequest.skipChecks = !skipChecks;
        }
    }

    // name under which processRequest is registered with the dispatcher
    static String access$000() {
        // Reads the same table entry that the constructor passes to withMethod.
        return strings[1];
    }
}
