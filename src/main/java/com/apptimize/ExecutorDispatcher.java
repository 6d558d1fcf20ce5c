package com.apptimize;

public class ExecutorDispatcher implements ImageSource {

    public static int instanceCount;
    BuildInfo executor;

    public ExecutorDispatcher(BuildInfo executor) {
        this.executor = executor;
    }

    @Override
    public void loadFor(ExperimentNode mode, Runnable task) {
        if (mode instanceof EventBatch) {
            Deferred future = Deferred.create();
            CompletionCallback callback = new CompletionCallback(this, future);
            EventBatch batch = (EventBatch) mode;
            batch.setCompletion(new CallbackAdapter(callback));
            executor.record(future.await());
        }
        task.run();
    }

    @Override
    public void fetchFor(ExperimentNode mode, Runnable task) {
        task.run();
    }
}
