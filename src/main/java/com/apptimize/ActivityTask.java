/*
 * Wraps a Runnable together with an ActivityTaskRunner reference; run calls the wrapped task
 * directly, on whatever thread runs it.
 */
package com.apptimize;

class ActivityTask implements Runnable {
    final ActivityTaskRunner this$0;
    final Runnable task;

    ActivityTask(ActivityTaskRunner runner, Runnable task) {
        this.this$0 = runner;
        this.task = task;
    }

    @Override
    public void run() {
        this.task.run();
    }
}
