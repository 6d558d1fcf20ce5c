/*
 * Asks the coordinator's handler to refresh, but only when the environment's config is enabled and
 * a handler is set; otherwise it does nothing.
 */
package com.apptimize;

class RefreshTask implements Runnable {
    final RefreshCoordinator this$0;

    final ClientEnvironment environment;

    RefreshTask(final RefreshCoordinator coordinator, final ClientEnvironment clientEnvironment) {
        this$0 = coordinator;
        this.environment = clientEnvironment;
    }

    @Override
    public void run() {
        if (!environment.getConfig().isEnabled()) {
            return;
        }
        if (this$0.handler != null) {
            this$0.handler.handleRefresh();
        }
    }
}
