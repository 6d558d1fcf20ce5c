/*
 * Runs work either on an Android activity's UI thread or on a background executor, and records
 * which thread is running it so later checks can enforce that. Each run path (runSafely,
 * runSynchronized, processActivity) holds the instance monitor, saves uiThread and related state,
 * sets them for the current thread and restores them in finally, so nested runs unwind cleanly.
 * Activity callbacks are queued in activityHolder and drained on the attached activity's UI
 * thread, and attachActivity both sets that activity and starts a drain. The check methods throw
 * IllegalStateException when called outside the expected thread, run or activity.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityTaskRunner {
    /**
     * Static flag read by postToView, runWithActivity and processActivity; while it is false, the
     * first two return after running work directly and processActivity keeps draining until the
     * queue is empty.
     */
    public static boolean interrupted;
    private final ActivityQueue activityHolder = new ActivityQueue(this, null);
    private final ExecutorRunner executor = new ExecutorRunner(ExecutorHolder.executor);
    /**
     * Thread of the run in progress, or null outside any run; checkThread compares the caller
     * against it.
     */
    private Thread uiThread = null;
    private boolean running = false;
    /**
     * Activity being served by processActivity, set only during that drain so runWithActivity can
     * call back directly instead of queueing.
     */
    private Activity currentActivity = null;
    static final String tag;
    /**
     * Messages for logs and exceptions, indexed by position and built once in the static block.
     */
    private static final String[] STRINGS;

    public void attachActivity(Activity activity) {
        this.activityHolder.setCurrentActivity(activity);
        this.runOnActivity();
    }

    public void detachActivity(Activity activity) {
        this.activityHolder.clearActivity(activity);
    }

    public void postToView(View view, Runnable runnable) {
        // On the main thread the runnable runs at once through runSafely; otherwise it goes to the
        // view's message queue.
        if (FeatureFlags.isMainThread()) {
            this.runSafely(this.wrapRunnable(runnable));
            if (!interrupted) return;
        }
        view.post(this.wrapRunnable(runnable));
    }

    private Runnable wrapRunnable(Runnable runnable) {
        return new ThreadBoundRunnable(this, runnable);
    }

    private synchronized void runSynchronized(Runnable r) {
        Thread prevThread = this.uiThread;
        this.uiThread = Thread.currentThread();
        try {
            r.run();
            return;
        }
        finally {
            this.uiThread = prevThread;
        }
    }

    public synchronized void runSafely(Runnable r) {
        Thread prevThread = this.uiThread;
        this.uiThread = Thread.currentThread();
        boolean prevRunning = this.running;
        this.running = true;
        try {
            SafeRunner.run(tag, r);
            return;
        }
        finally {
            this.uiThread = prevThread;
            this.running = prevRunning;
        }
    }

    public void postDeferred(Runnable r) {
        this.enqueue(new RunSafelyTask(this, r));
    }

    public void runNow(Runnable r) {
        this.runSafely(new ActivityTask(this, r));
    }

    public void runWithActivity(ActivityCallback callback) {
        // Fast path: inside processActivity on the same thread the callback gets the activity now;
        // anywhere else it is queued and a drain is posted.
        if (this.running && this.uiThread == Thread.currentThread() && this.currentActivity != null) {
            callback.onActivity(this.currentActivity);
            if (!interrupted) return;
        }
        this.activityHolder.enqueue(callback);
        this.runOnActivity();
    }

    private void runOnActivity() {
        Activity activity = this.activityHolder.getCurrentActivity();
        // With no activity attached the callback stays queued, and the next attachActivity calls
        // runOnActivity again.
        if (activity == null) {
            ApptimizeLog.logWarning(tag, STRINGS[5]);
            return;
        }
        activity.runOnUiThread(new ActivityCheckTask(this, activity));
    }

    private synchronized void processActivity(Activity activity) {
        boolean wasInterrupted = interrupted;
        // The activity may have been replaced between posting and running, and in that case
        // nothing is drained.
        if (this.activityHolder.getCurrentActivity() != activity) {
            ApptimizeLog.logDebug(tag, STRINGS[2]);
            return;
        }
        Thread prevThread = this.uiThread;
        this.uiThread = Thread.currentThread();
        boolean prevRunning = this.running;
        this.running = true;
        Activity prevActivity = this.currentActivity;
        this.currentActivity = activity;
        try {
            ActivityCallback callback = this.activityHolder.dequeueFor(activity);
            do {
                if (callback == null) return;
                SafeRunner.run(tag, new ActivityDispatch(this, callback, activity));
                callback = this.activityHolder.dequeueFor(activity);
            } while (!wasInterrupted);
        }
        finally {
            this.uiThread = prevThread;
            this.running = prevRunning;
            this.currentActivity = prevActivity;
        }
    }

    public void enqueue(Runnable task) {
        this.executor.submit(task);
    }

    public void checkThread() {
        // Checks run only when DebugFlags.threadChecks is set, and because uiThread is null
        // outside a run, any call outside a run fails.
        if (DebugFlags.threadChecks) {
            synchronized (this) {
                if (this.uiThread != Thread.currentThread()) {
                    ApptimizeLog.logErrorRemote(tag, STRINGS[7]);
                    throw new IllegalStateException(STRINGS[6]);
                }
                return;
            }
        }
    }

    public synchronized void checkActivity(Activity activity) {
        if (this.activityHolder.getCurrentActivity() != activity) {
            ApptimizeLog.logErrorRemote(tag, STRINGS[3]);
            throw new IllegalStateException(STRINGS[4]);
        }
    }

    public synchronized void checkRunning() {
        // Requires both the recorded thread (when thread checks are on) and an active runSafely or
        // processActivity.
        this.checkThread();
        if (this.running) return;
        ApptimizeLog.logErrorRemote(tag, STRINGS[1]);
        throw new IllegalStateException(STRINGS[0]);
    }

    // Let the inner tasks reach the private runners.
    static void accessRunSynchronized(ActivityTaskRunner runner, Runnable r) {
        runner.runSynchronized(r);
    }

    static void accessProcessActivity(ActivityTaskRunner runner, Activity activity) {
        runner.processActivity(activity);
    }

    public ActivitySession getSession() {
        return new ActivitySession(this);
    }

    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] strings = new String[encoded.length];
        // XOR-decodes each string with a repeating five-value key
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int xorKey = 0;
            while (xorKey < chars.length) {
                int xorConstant;
                switch (xorKey % 5) {
                    case 0:
                        xorConstant = 111;
                        break;
                    case 1:
                        xorConstant = 117;
                        break;
                    case 2:
                        xorConstant = 17;
                        break;
                    case 3:
                        xorConstant = 85;
                        break;
                    default:
                        xorConstant = 80;
                }
                chars[xorKey] = (char)(chars[xorKey] ^ xorConstant);
                xorKey++;
            }
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
        tag = ActivityTaskRunner.class.getSimpleName();
    }

}
