/*
 * Holds the SDK's process-wide executors as static fields, created once when the class loads.
 * Every pooled executor shares one factory that makes daemon threads named "apptimize", while MAIN
 * posts to the main Looper instead. Tasks given to one of the single-thread executors run one at a
 * time in submission order, whereas executor adds threads as needed.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's shared thread pools: daemon threads, so that they never keep the app alive.
 */
public class ExecutorHolder {
    /**
     * The daemon flag lets the JVM exit without waiting on these threads. Every thread gets the
     * same name, so names do not tell the pools apart.
     */
    private static final ThreadFactory DAEMON = new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "apptimize");
            thread.setDaemon(true);
            return thread;
        }
    };

    /** Runs a task on the app's main thread. */
    public static final Executor MAIN = new Executor() {
        public void execute(Runnable command) {
            // A new Handler bound to the main Looper is made on each call, so execute works from
            // any thread. The task is always queued and never run inline, even when called on the
            // main thread.
            new Handler(Looper.getMainLooper()).post(command);
        }
    };
    public static final ExecutorService executor = Executors.newCachedThreadPool(DAEMON);
    public static final ExecutorService io = Executors.newSingleThreadExecutor(DAEMON);
    public static final ExecutorService ui = Executors.newSingleThreadExecutor(DAEMON);
    public static final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor(DAEMON);
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor(DAEMON);
    public static final ScheduledExecutorService scheduled = Executors.newSingleThreadScheduledExecutor(DAEMON);
}
