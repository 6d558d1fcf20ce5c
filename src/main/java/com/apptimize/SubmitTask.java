/*
 * Wraps a task for an ExecutorRunner so that any Throwable it throws is logged remotely and
 * swallowed rather than escaping to the executor.
 */
package com.apptimize;

class SubmitTask implements Runnable {
    final ExecutorRunner this$0;
    final Runnable task;

    SubmitTask(ExecutorRunner runner, Runnable task) {
        this.this$0 = runner;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            ApptimizeLog.logErrorRemote(ExecutorRunner.tag, "Exception in submitted task", t);
        }
    }
}
