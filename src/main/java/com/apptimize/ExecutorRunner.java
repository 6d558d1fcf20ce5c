/*
 * Submits each Runnable to the given executor, wrapped in a SubmitTask that also receives this
 * runner.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

public class ExecutorRunner {

    static final String tag = ExecutorRunner.class.getSimpleName();
    private final ExecutorService executor;

    public ExecutorRunner(ExecutorService executor) {
        this.executor = executor;
    }

    public void submit(Runnable task) {
        executor.submit(new SubmitTask(this, task));
    }
}
