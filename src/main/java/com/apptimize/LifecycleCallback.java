/*
 * Forwards the Application's activity lifecycle events to an ActivityLifecycleTracker. Starts go
 * straight to the tracker, stops go through an ActivityListener built around this callback, and
 * every other lifecycle event is ignored.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The tracker's activity lifecycle callback: reports started and stopped activities to it.
 */
class LifecycleCallback implements Application.ActivityLifecycleCallbacks {
    final ActivityLifecycleTracker this$0;
    private final ActivityCallback stopListener;

    private LifecycleCallback(ActivityLifecycleTracker tracker) {
        this.this$0 = tracker;
        this.stopListener = new ActivityListener(this);
    }

    LifecycleCallback(ActivityLifecycleTracker tracker, AccessTag tag) {
        this(tracker);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.this$0.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stops never reach the tracker directly; they go through the listener created in the
        // constructor, which must exist before any stop arrives.
        this.stopListener.onActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
