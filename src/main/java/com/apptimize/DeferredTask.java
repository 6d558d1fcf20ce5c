/*
 * Runs a DeferredAction for its ExperimentManager through SafeRunner, under the manager's log tag.
 */
package com.apptimize;

class DeferredTask implements Runnable {
    final ExperimentManager this$0;

    DeferredTask(ExperimentManager experimentManager) {
        this$0 = experimentManager;
    }

    @Override
    public void run() {
        SafeRunner.run(ExperimentManager.logTag, new DeferredAction(this));
    }
}
