/*
 * Binds an ActivityCallback to one Activity so the pair can be run as a Runnable; run passes the
 * activity captured at construction, even if another activity has become current since.
 */
package com.apptimize;

import android.app.Activity;

class ActivityDispatch implements Runnable {
    final ActivityTaskRunner this$0;
    final ActivityCallback callback;
    final Activity activity;

    ActivityDispatch(ActivityTaskRunner runner, ActivityCallback callback, Activity activity) {
        this.this$0 = runner;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.callback.onActivity(this.activity);
    }
}
