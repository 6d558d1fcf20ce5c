package com.apptimize;

/**
 * Tells the manager that the views changed, so that it updates the tracked trees.
 */
class ScannerListener implements Runnable {
    final ViewBindingManager this$0;

    ScannerListener(ViewBindingManager manager) {
        this.this$0 = manager;
    }

    ScannerListener(ViewBindingManager manager, AccessTag tag) {
        this(manager);
    }

    @Override
    public void run() {
        this.this$0.postUpdate();
    }
}
