package com.apptimize;

/**
 * Runs deferred work on the executor thread inside the runner's context.
 */
class RunSafelyTask implements Runnable {
    final ActivityTaskRunner this$0;
    final Runnable task;

    RunSafelyTask(ActivityTaskRunner runner, Runnable task) {
        this.this$0 = runner;
        this.task = task;
    }

    @Override
    public void run() {
        this.this$0.runSafely(this.task);
    }
}
