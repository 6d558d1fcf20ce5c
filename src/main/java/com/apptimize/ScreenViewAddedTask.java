package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Run when a dialog or popup was shown: wraps its view tree over the current activity, listens to
 * its changes and registers its path.
 */
class ScreenViewAddedTask implements Runnable {
    final ViewBindingManager this$0;
    final ScreenHolder holder;
    final View root;

    ScreenViewAddedTask(ViewBindingManager manager, ScreenHolder holder, View root) {
        this.this$0 = manager;
        this.holder = holder;
        this.root = root;
    }

    @Override
    public void run() {
        this.this$0.lifecycle.runWithActivity(new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                ScreenViewAddedTask.this.attach(activity);
            }
        });
    }

    final void attach(Activity activity) {
        if (this.this$0.isActivityEnabled(activity) && this.root != null) {
            ExperimentSet set = this.this$0.getScreenViews(activity, this.holder, this.root);
            this.this$0.attachListeners(set, this.root);
        }
        this.this$0.getScreenBindings(activity, this.holder);
        this.this$0.recordVisibility(this.holder.getScreen(), activity);
    }
}
