package com.apptimize;

/**
 * Run after the views changed: derives every tracked tree's state anew and reports the trees.
 */
class UpdateTask implements Runnable {
    final ViewBindingManager this$0;

    UpdateTask(ViewBindingManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        for (ExperimentSet set : this.this$0.getAllViews()) {
            set.refresh(this.this$0.settings);
        }
        this.this$0.reporter.report();
    }
}
