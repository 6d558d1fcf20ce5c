/*
 * Runnable that, while holding the ExperimentConfigManager's monitor, saves the candidate config
 * to the manager's active store. It then passes the request, state change, candidate, experiment
 * ids and context to the manager's access$500. Because the lock is held across both steps, other
 * code synchronized on the manager cannot run between the save and the processing.
 */
package com.apptimize;

import java.util.Set;

/**
 * After the download chain: stores the new config and evaluates it.
 */
class ProcessEventTask implements Runnable {
    final ExperimentConfigManager this$0;
    final int revision;
    final RootNode candidate;
    final EventRequest request;
    final StateChange stateChange;
    final Set<Long> experimentIds;
    final EvalContext context;

    ProcessEventTask(ExperimentConfigManager manager, int revision, RootNode candidate, EventRequest request,
                     StateChange stateChange, Set<Long> experimentIds, EvalContext context) {
        this.this$0 = manager;
        this.revision = revision;
        this.candidate = candidate;
        this.request = request;
        this.stateChange = stateChange;
        this.experimentIds = experimentIds;
        this.context = context;
    }

    @Override
    public void run() {
        synchronized (this.this$0) {
            this.this$0.activeStore.save(this.candidate);
            ExperimentConfigManager.access$500(this.this$0, this.request, this.stateChange, this.candidate, this.experimentIds, this.context);
        }
    }
}
