package com.apptimize;

/**
 * The guarded body of a DeferredTask: uploads the results.
 */
class DeferredAction implements Runnable {
    final DeferredTask this$1;

    DeferredAction(DeferredTask task) {
        this.this$1 = task;
    }

    @Override
    public void run() {
        this.this$1.this$0.uploadEvents();
    }
}
