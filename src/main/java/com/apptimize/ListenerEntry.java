/*
 * Wraps an ActivityLifecycleListener so each call goes through its ListenerConfig, which may hand
 * the call to an executor; with no config, the listener is called at once on the calling thread.
 */
package com.apptimize;

import android.app.Activity;

/**
 * A registered listener, called the way its ListenerConfig says.
 */
class ListenerEntry implements ActivityLifecycleListener {
    private final ListenerConfig config;
    private final ActivityLifecycleListener listener;

    ListenerEntry(ListenerConfig config, ActivityLifecycleListener listener) {
        this.config = config;
        this.listener = listener;
    }

    @Override
    public void onIdle() {
        if (this.config == null) {
            this.listener.onIdle();
            return;
        }
        // The lambda captures the listener, so when the config has an executor the call runs later
        // on that executor.
        this.config.deliver(() -> this.listener.onIdle());
    }

    @Override
    public void onForeground(final Activity activity) {
        if (this.config == null) {
            this.listener.onForeground(activity);
            return;
        }
        this.config.deliver(() -> this.listener.onForeground(activity));
    }
}
