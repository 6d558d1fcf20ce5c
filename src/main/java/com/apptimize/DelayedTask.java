/*
 * Schedules one Runnable on a ScheduledExecutorService, keeping at most one pending future and
 * moving it when a new delay is requested. All scheduling state is guarded by lock, and once
 * cancel runs every later request is ignored.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedTask {

    private final ScheduledExecutorService executor;
    /**
     * Set by cancel and never cleared.
     */
    private boolean cancelled;
    final Object lock = new Object();
    /**
     * Cleared whenever a new future is made; while it is true, an existing future no longer blocks
     * rescheduling.
     */
    boolean pending;
    final Runnable task;
    private ScheduledFuture<?> future;

    DelayedTask(ScheduledExecutorService executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    public void trigger() {
        this.scheduleAfter(0L);
    }

    public void scheduleAfter(long nextDelay) {
        synchronized (this.lock) {
            if (this.cancelled) {
                return;
            }
            if (this.future != null) {
                long remainingDelay = this.future.getDelay(TimeUnit.MILLISECONDS);
                // Keeps the earlier time: with 50 ms left and 100 requested the future stays, but
                // with 300 ms left it is cancelled and rescheduled at 100.
                if (remainingDelay <= nextDelay) {
                    if (!this.pending) return;
                } else {
                    this.future.cancel(false);
                }
            }
            this.scheduleTask(nextDelay);
            return;
        }
    }

    public void rescheduleEarlier(long nextDelay) {
        synchronized (this.lock) {
            if (this.cancelled) {
                return;
            }
            if (this.future != null) {
                long remainingDelay = this.future.getDelay(TimeUnit.MILLISECONDS);
                // Here a future due sooner is replaced: 50 ms left and 200 requested cancels it
                // and, when SafeRunner.mode is 0, schedules at 200.
                if (remainingDelay < nextDelay) {
                    this.future.cancel(false);
                    if (SafeRunner.mode == 0) {
                        this.scheduleTask(nextDelay);
                        return;
                    }
                }
                if (!this.pending) return;
            }
            this.scheduleTask(nextDelay);
            return;
        }
    }

    public void cancel() {
        synchronized (this.lock) {
            this.cancelled = true;
            if (this.future != null) {
                // Passing false lets a run that has already started finish.
                this.future.cancel(false);
                this.future = null;
            } else return;

        }
    }

    private void scheduleTask(long delay) {
        this.pending = false;
        this.future = this.executor.schedule(new DelayedCallback(this), delay, TimeUnit.MILLISECONDS);
    }
}
