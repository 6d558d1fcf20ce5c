package com.apptimize;

/**
 * After a refresh: asks the event sync manager to sync.
 */
class SyncTask implements Runnable {
    final ExperimentManager this$0;

    SyncTask(ExperimentManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        this.this$0.overrides.scheduleSync();
    }
}
