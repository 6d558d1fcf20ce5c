/*
 * Holds callbacks waiting for an activity, together with the activity currently in front, and
 * releases them one at a time in insertion order. A callback is released only to a caller that
 * names that same activity. Every method synchronizes on the queue, so the current activity and
 * the pending list change together.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

class ActivityQueue {
    final ActivityTaskRunner runner;
    private final Queue<ActivityCallback> pending;
    private Activity current;

    private ActivityQueue(ActivityTaskRunner runner) {
        this.runner = runner;
        this.pending = new LinkedList<ActivityCallback>();
    }

    public synchronized void setCurrentActivity(Activity activity) {
        this.current = activity;
    }

    public synchronized void clearActivity(Activity activity) {
        // The comparison is by identity, and clearing is ignored if another activity has already
        // become current, so a late teardown of an old activity cannot wipe the newer one.
        if (activity == this.current) {
            this.current = null;
        }
    }

    public synchronized void enqueue(ActivityCallback callback) {
        pending.add(callback);
    }

    public synchronized ActivityCallback dequeueFor(Activity expected) {
        if (expected != this.current) {
            return null;
        }

        if (pending.isEmpty()) {
            return null;
        }

        return pending.remove();
    }

    public synchronized Activity getCurrentActivity() {
        return current;
    }

    ActivityQueue(ActivityTaskRunner runner, AccessTag tag) {
        this(runner);
    }
}
