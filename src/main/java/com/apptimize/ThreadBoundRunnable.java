package com.apptimize;

/**
 * Runs the task with the current thread bound as the runner's UI thread.
 */
class ThreadBoundRunnable implements Runnable {
    final ActivityTaskRunner this$0;
    final Runnable task;

    ThreadBoundRunnable(ActivityTaskRunner runner, Runnable task) {
        this.this$0 = runner;
        this.task = task;
    }

    @Override
    public void run() {
        ActivityTaskRunner.accessRunSynchronized(this.this$0, this.task);
    }
}
