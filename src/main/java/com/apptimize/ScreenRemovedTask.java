package com.apptimize;

import java.util.HashSet;

/**
 * Run when a dialog or popup went away: restores the original values in its view tree, forgets it
 * and reports the remaining trees.
 */
class ScreenRemovedTask implements Runnable {
    final ViewBindingManager this$0;
    final ScreenHolder holder;

    ScreenRemovedTask(ViewBindingManager manager, ScreenHolder holder) {
        this.this$0 = manager;
        this.holder = holder;
    }

    @Override
    public void run() {
        ExperimentSet set = this.this$0.screenViewCache.getExperimentSet(this.holder);
        if (set != null) {
            set.updateTree(true, new HashSet<ViewSource>());
        }
        this.this$0.screenViewCache.remove(this.holder);
        this.this$0.reporter.report();
    }
}
