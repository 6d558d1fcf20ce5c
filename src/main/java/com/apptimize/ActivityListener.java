package com.apptimize;

import android.app.Activity;

/**
 * Forwards activity callbacks to the tracker that owns the given handler.
 */
class ActivityListener implements ActivityCallback {

    ActivityListener(final ActivityLifecycleHandler listener) {
        this.listener = listener;
    }

    @Override
    public void onActivity(final Activity activity) {
        ActivityTracker.access$000(this.listener.this$0, activity);
    }

    final ActivityLifecycleHandler listener;
}
