package com.apptimize;

import java.util.HashSet;

/**
 * Takes the visual changes of the running experiments and applies them to every tracked view tree.
 * When forced, the trees first get their original values back, so that ended changes go away.
 */
class ViewRefreshTask implements Runnable {
    final ViewBindingManager this$0;
    final boolean force;

    ViewRefreshTask(ViewBindingManager manager, boolean force) {
        this.this$0 = manager;
        this.force = force;
    }

    @Override
    public void run() {
        this.this$0.settings.setConfigs(this.this$0.experimentManager.getExperiments());
        for (ExperimentSet set : this.this$0.getAllViews()) {
            if (this.force) {
                set.updateTree(true, new HashSet<ViewSource>());
            }
            set.refresh(this.this$0.settings);
        }
        this.this$0.reporter.report();
    }
}
