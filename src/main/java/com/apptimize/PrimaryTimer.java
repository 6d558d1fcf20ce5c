/*
 * Keeps a journal of named calls on a Scheduler and re-invokes them by reflection when a caller's
 * checksum differs from the one last dispatched. dispatch only records and invokes nothing. replay
 * snapshots the journal under the lock and runs it on the executor outside the lock. The method
 * map is fixed at construction, so the journal and the checksum are the only shared mutable state.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Replicated calls of a Scheduler. Each dispatched call is journaled (the last call per name) with the
 * checksum the state had after it; replay(checksum) re-runs the journal on the executor when the given
 * checksum no longer matches, so the registered methods bring the state back in line.
 */
class PrimaryTimer {
    static final String TAG = PrimaryTimer.class.getSimpleName();

    private final Scheduler target;
    private final Map<String, Method> methods;
    private final Executor executor;
    private final Map<String, Object[]> journal = new LinkedHashMap<String, Object[]>();
    private long checksum;

    PrimaryTimer(Scheduler target, Map<String, Method> methods, Executor executor) {
        this.target = target;
        // The map is copied, so later changes to the caller's map, such as the builder's, do not
        // reach this timer.
        this.methods = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
        this.executor = executor;
    }

    synchronized void dispatch(String name, long checksum, Object... args) {
        if (!this.methods.containsKey(name)) {
            ApptimizeLog.logErrorRemote(TAG, "No method registered as " + name);
            return;
        }
        // Removing before putting moves a repeated name to the end of the LinkedHashMap order; a
        // put alone would keep its first position. For example, dispatching a, b, a journals b
        // then a.
        this.journal.remove(name);
        this.journal.put(name, args);
        this.checksum = checksum;
    }

    void replay(long checksum) {
        final List<Map.Entry<String, Object[]>> calls;
        synchronized (this) {
            // A matching checksum or an empty journal leaves nothing to replay.
            if (checksum == this.checksum || this.journal.isEmpty()) {
                return;
            }
            // The entries are copied so the runnable can iterate them without the lock while
            // dispatch keeps changing the journal.
            calls = new ArrayList<Map.Entry<String, Object[]>>(this.journal.entrySet());
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, Object[]> call : calls) {
                    // The lookup finds a method for each key, because dispatch journals only
                    // registered names.
                    invoke(PrimaryTimer.this.methods.get(call.getKey()), call.getValue());
                }
            }
        });
    }

    private void invoke(Method method, Object[] args) {
        try {
            // This lets non-public Scheduler methods be invoked.
            method.setAccessible(true);
            method.invoke(this.target, args);
        } catch (IllegalAccessException e) {
            ApptimizeLog.logErrorRemote(TAG, "Cannot access " + method.getName(), e);
        } catch (InvocationTargetException e) {
            // The cause is logged because it is the exception the Scheduler method itself threw;
            // the loop in replay goes on with the next call.
            ApptimizeLog.logErrorRemote(TAG, "Call of " + method.getName() + " failed", e.getCause());
        }
    }
}
