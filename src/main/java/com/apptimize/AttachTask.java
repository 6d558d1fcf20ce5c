package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Run once an activity became the current one: wraps its view tree, listens to its layout and
 * scroll changes and registers its path.
 */
class AttachTask implements Runnable {
    final ViewBindingManager this$0;

    AttachTask(ViewBindingManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        this.this$0.lifecycle.runWithActivity(new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                AttachTask.this.attach(activity);
            }
        });
    }

    final void attach(Activity activity) {
        View decorView = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (decorView != null) {
            ExperimentSet set = this.this$0.isActivityEnabled(activity) ? this.this$0.getActivityViews(activity) : null;
            this.this$0.attachListeners(set, decorView);
        }
        this.this$0.getActivityBindings(activity);
        this.this$0.notifyActivityShown(activity);
    }
}
