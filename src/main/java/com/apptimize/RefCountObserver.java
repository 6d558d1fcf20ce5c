/*
 * Lifecycle callback that adds one to the manager's count at each activity start and subtracts one
 * at each stop. The count therefore tracks the activities between onStart and onStop: two starts
 * and one stop leave plus one.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started activities for ExperimentManager.
 */
class RefCountObserver implements Application.ActivityLifecycleCallbacks {
    final ExperimentManager this$0;

    RefCountObserver(ExperimentManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.this$0.updateRefCount(1);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.this$0.updateRefCount(-1);
    }

    /**
     * The remaining callbacks are required by the interface and deliberately leave the count
     * alone.
     */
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
