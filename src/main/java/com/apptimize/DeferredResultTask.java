/*
 * Applies a StateChange to the experiment manager, passing the stored attributes-update flag, and
 * then runs a completion callback.
 */
package com.apptimize;

class DeferredResultTask implements Runnable
{
    final ExperimentManager experimentManager;
    final boolean needAttributesUpdateEntry;
    final StateChange resultsV3;
    final Runnable completionCallback;

    DeferredResultTask(ExperimentManager experimentManager,
                   boolean needAttributesUpdateEntry,
                   StateChange resultsV3,
                   Runnable completionCallback) {
        this.experimentManager = experimentManager;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        experimentManager.applyState(needAttributesUpdateEntry, resultsV3);

        // The callback runs only after applyState returns, so it sees the applied state; if
        // applyState throws, the callback never runs.
        completionCallback.run();
    }
}
