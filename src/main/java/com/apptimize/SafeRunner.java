/*
 * Runs tasks and callables behind a catch of every Throwable and reports failures through
 * ApptimizeLog.logErrorRemote. The callable form returns a caller-given default when the call
 * fails, and submit wraps a task so that the executor never sees its exception.
 */
package com.apptimize;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Exception barrier: runs work, logs whatever it throws and never rethrows.
 */
public class SafeRunner {
    static int mode;
    private static final String tag = SafeRunner.class.getSimpleName();

    public static void run(String tag, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            ApptimizeLog.logErrorRemote(tag, "Unhandled exception in task", t);
        }
    }

    public static Object run(String tag, Object defaultResult, Callable<?> task) {
        try {
            return task.call();
        } catch (Throwable t) {
            ApptimizeLog.logErrorRemote(tag, "Unhandled exception in call", t);
            return defaultResult;
        }
    }

    public static void submit(Executor executor, final Runnable task) {
        // The wrapper logs under this class's own tag, because submit takes no tag from the
        // caller.
        executor.execute(() -> run(tag, task));
    }
}
