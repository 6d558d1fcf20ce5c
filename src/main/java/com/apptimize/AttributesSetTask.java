package com.apptimize;

/**
 * Runs when a refresh of the experiments has completed.
 */
class AttributesSetTask implements Runnable {
    final ExperimentManager this$0;

    AttributesSetTask(ExperimentManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        ApptimizeLog.logDebug(ExperimentManager.logTag, "refresh after attributes set done");
    }
}
