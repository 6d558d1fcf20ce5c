package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Hands out DelayedTasks on a shared scheduled executor and one-off timers.
 */
public class TimerProvider {
    private final ScheduledExecutorService executor;

    public TimerProvider(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public DelayedTask schedule(Runnable task) {
        return new DelayedTask(executor, task);
    }

    public Timer newTimer() {
        return new Timer(true);
    }
}
