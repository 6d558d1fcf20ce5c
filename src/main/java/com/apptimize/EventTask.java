/*
 * Defers the recording of one event. The constructor stores the request, both ids and the store
 * flag, and run() passes them unchanged to ExperimentManager.recordEvent, so the call happens on
 * whichever thread executes this Runnable.
 */
package com.apptimize;

/**
 * Submits a config to the manager on its executor.
 */
class EventTask implements Runnable {
    final ExperimentManager this$0;
    final EventRequest request;
    final String apptimizeId;
    final String userId;
    final boolean allowStore;

    EventTask(ExperimentManager manager, EventRequest request, String apptimizeId, String userId, boolean allowStore) {
        this.this$0 = manager;
        this.request = request;
        this.apptimizeId = apptimizeId;
        this.userId = userId;
        this.allowStore = allowStore;
    }

    @Override
    public void run() {
        this.this$0.recordEvent(this.request, this.apptimizeId, this.userId, this.allowStore);
    }
}
