package com.apptimize;

/**
 * Runs {@link EventSyncManager}'s processRequest for one builder on the manager's worker, through
 * the manager's dispatcher.
 */
class RequestTask implements Runnable {
    final EventSyncManager this$0;
    final QueryBuilder<?, ?> builder;
    final DispatchMode mode;

    RequestTask(EventSyncManager manager, QueryBuilder<?, ?> builder, DispatchMode mode) {
        this.this$0 = manager;
        this.builder = builder;
        this.mode = mode;
    }

    @Override
    public void run() {
        // the dispatcher stays null when its method could not be looked up
        if (this$0.dispatcher == null) {
            return;
        }
        this$0.dispatcher.post(EventSyncManager.access$000(), builder, mode);
    }
}
