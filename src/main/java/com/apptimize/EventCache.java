package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Write-behind buffer of event records. {@link #flush()} writes the buffered records in a write
 * transaction of its own; {@link #bind(ResultCallback)} writes them inside the caller's transaction
 * and {@link #commit()} drops them once that transaction has succeeded. Buffered records are
 * flushed by a timer as well.
 */
class EventCache {
    static final String TAG = EventCache.class.getSimpleName();
    static final long FLUSH_DELAY_MS = 10000;

    private final PrefsStore store;
    private final ScheduledExecutorService scheduler;
    private final List<BaseRequest> pending = new ArrayList<>();
    private List<BaseRequest> bound;
    private ScheduledFuture<?> scheduledFlush;
    private boolean closed;

    EventCache(PrefsStore store, ScheduledExecutorService scheduler) {
        this.store = store;
        this.scheduler = scheduler;
    }

    synchronized void add(BaseRequest request) {
        pending.add(request);
        if (scheduledFlush == null && !closed) {
            scheduledFlush = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            }, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    // The write transaction is opened before this object is locked, in the same order as the
    // callers that bind this cache inside their own transaction.
    void flush() {
        synchronized (this) {
            if (scheduledFlush != null) {
                scheduledFlush.cancel(false);
                scheduledFlush = null;
            }
            if (pending.isEmpty()) {
                return;
            }
        }
        ResultCallback callback = store.getSession().getCallback();
        try {
            synchronized (this) {
                List<BaseRequest> requests = new ArrayList<>(pending);
                callback.onExperiments(requests);
                callback.start();
                pending.removeAll(requests);
            }
        } finally {
            callback.stop();
        }
    }

    synchronized int count() {
        return pending.size();
    }

    synchronized void bind(ResultCallback callback) {
        bound = new ArrayList<>(pending);
        callback.onExperiments(bound);
    }

    synchronized void commit() {
        if (bound != null) {
            pending.removeAll(bound);
            bound = null;
        }
    }

    void close() {
        flush();
        synchronized (this) {
            closed = true;
        }
    }
}
