/*
 * Carries a request, its state change, root state, experiment ids and evaluation context to a
 * later run. When run, it passes exactly these fields to the manager's access$100 and then runs
 * the callback.
 */
package com.apptimize;

import java.util.Set;

/**
 * After the restore chain: evaluates the stored request unless a newer one is current, then runs the callback.
 */
class ApplyWhenNewerTask implements Runnable {
    final ExperimentConfigManager this$0;
    final ExperimentNode request;
    final StateChange stateChange;
    final RootNode state;
    final Set<Long> experimentIds;
    final EvalContext context;
    final Runnable callback;

    ApplyWhenNewerTask(ExperimentConfigManager manager, ExperimentNode request, StateChange stateChange,
                       RootNode state, Set<Long> experimentIds, EvalContext context, Runnable callback) {
        this.this$0 = manager;
        this.request = request;
        this.stateChange = stateChange;
        this.state = state;
        this.experimentIds = experimentIds;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        ExperimentConfigManager.access$100(this.this$0, this.request, this.stateChange, this.state, this.experimentIds, this.context);
        // The callback runs only after access$100 returns normally; if that call throws, the
        // callback is skipped.
        this.callback.run();
    }
}
