package com.apptimize;

/**
 * Told when the experiments were evaluated anew: the visual changes may have changed.
 */
class ExperimentListener implements StateListener {
    final ViewBindingManager this$0;

    private ExperimentListener(ViewBindingManager manager) {
        this.this$0 = manager;
    }

    ExperimentListener(ViewBindingManager manager, AccessTag tag) {
        this(manager);
    }

    @Override
    public void onStateChanged() {
        this.this$0.refreshAll();
    }
}
