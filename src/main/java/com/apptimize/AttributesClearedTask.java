package com.apptimize;

/**
 * Runs when a refresh of the experiments has completed.
 */
class AttributesClearedTask implements Runnable {
    final ExperimentManager this$0;

    AttributesClearedTask(ExperimentManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        ApptimizeLog.logDebug(ExperimentManager.logTag, "refresh after attributes cleared done");
    }
}
