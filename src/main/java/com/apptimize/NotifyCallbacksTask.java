package com.apptimize;

/**
 * Tells every ConfigCallback of a new snapshot (posted to the main thread).
 */
class NotifyCallbacksTask implements Runnable {
    final ExperimentConfigManager this$0;
    final StateChange change;

    NotifyCallbacksTask(ExperimentConfigManager manager, StateChange change) {
        this.this$0 = manager;
        this.change = change;
    }

    @Override
    public void run() {
        for (ConfigCallback callback : this.this$0.callbacks) {
            callback.onResult(false, this.change);
        }
    }
}
