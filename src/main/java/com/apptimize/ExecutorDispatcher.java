/*
 * An image source that runs fetch tasks immediately and, for event batches, waits for the batch's
 * completion before running the load task.
 */
package com.apptimize;

public class ExecutorDispatcher implements ImageSource {

    public static int instanceCount;
    BuildInfo buildInfo;

    public ExecutorDispatcher(BuildInfo buildInfo) {
        this.buildInfo = buildInfo;
    }

    @Override
    public void loadFor(ExperimentNode node, Runnable task) {
        if (node instanceof EventBatch) {
            Deferred future = Deferred.create();
            CompletionCallback callback = new CompletionCallback(this, future);
            EventBatch batch = (EventBatch) node;
            batch.setCompletion(new CallbackAdapter(callback));
            buildInfo.record(future.await());
        }
        task.run();
    }

    @Override
    public void fetchFor(ExperimentNode node, Runnable task) {
        task.run();
    }
}
