package com.apptimize;

/**
 * Tells every ConfigCallback that another process finished an update (posted to the main thread).
 */
class FlushPendingTask implements Runnable {
    final ExperimentConfigManager this$0;

    FlushPendingTask(ExperimentConfigManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        for (ConfigCallback callback : this.this$0.callbacks) {
            callback.onComplete();
        }
    }
}
