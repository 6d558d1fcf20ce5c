package com.apptimize;

/**
 * After a refresh: asks the event sync manager to sync, that is to flush its cached events to the
 * event log. (Its scheduleSync is the one-shot start-up hold that only the start releases.)
 */
class SyncTask implements Runnable {
    final ExperimentManager this$0;

    SyncTask(ExperimentManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        this.this$0.eventSyncManager.flushEvents();
    }
}
