/*
 * Keeps listener lists keyed by event name. start posts a snapshot of the schedule_events
 * listeners to the environment's executor once, and stop re-arms it so that a later start notifies
 * them again.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Change-notification source of a DefaultScheduler: when started, its listeners are told
 * about schedule events, on the environment's executor.
 */
class TriggerManager {
    static final String SCHEDULE_EVENTS = "schedule_events";

    private final DefaultScheduler owner;
    private final PrefsStore store;
    private final ClientEnvironment environment;
    private final Map<String, List<Runnable>> listeners = new HashMap<String, List<Runnable>>();
    private boolean started = false;

    TriggerManager(DefaultScheduler owner, PrefsStore store, ClientEnvironment environment) {
        this.owner = owner;
        this.store = store;
        this.environment = environment;
    }

    /**
     * Duplicates are kept, so a listener added twice runs twice on each start.
     */
    synchronized void addListener(String event, Runnable listener) {
        List<Runnable> list = listeners.get(event);
        if (list == null) {
            list = new ArrayList<Runnable>();
            listeners.put(event, list);
        }
        list.add(listener);
    }

    void start() {
        List<Runnable> toNotify;
        synchronized (this) {
            // A second start without a stop in between does nothing.
            if (started) {
                return;
            }
            started = true;
            List<Runnable> list = listeners.get(SCHEDULE_EVENTS);
            // The list is copied under the lock, so listeners added during notification don't
            // disturb the loop, and the executor calls happen outside the lock.
            toNotify = list == null ? new ArrayList<Runnable>() : new ArrayList<Runnable>(list);
        }
        for (Runnable listener : toNotify) {
            environment.getExecutor().execute(listener);
        }
    }

    synchronized void stop() {
        started = false;
    }
}
