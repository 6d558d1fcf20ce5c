package com.apptimize;

import android.app.Activity;

/**
 * Forwards activity callbacks to the tracker that owns the given handler.
 */
class ActivityListener implements ActivityCallback {

    ActivityListener(final LifecycleCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onActivity(final Activity activity) {
        ActivityLifecycleTracker.notifyStopped(this.listener.this$0, activity);
    }

    final LifecycleCallback listener;
}
