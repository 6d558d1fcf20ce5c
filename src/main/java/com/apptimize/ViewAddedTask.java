package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Run when an object (e.g. a fragment or page) got its view: wraps the view tree, listens to its
 * changes and registers the object's path.
 */
class ViewAddedTask implements Runnable {
    final ViewBindingManager this$0;
    final Object object;
    final View root;
    final Integer position;

    ViewAddedTask(ViewBindingManager manager, Object object, View root, Integer position) {
        this.this$0 = manager;
        this.object = object;
        this.root = root;
        this.position = position;
    }

    @Override
    public void run() {
        this.this$0.lifecycle.runWithActivity(new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                ViewAddedTask.this.attach(activity);
            }
        });
    }

    final void attach(Activity activity) {
        this.this$0.recordVisibility(this.object, activity);
        if (this.this$0.isActivityEnabled(activity) && this.root != null) {
            ExperimentSet set = this.this$0.getObjectViews(this.object, this.root, this.position);
            this.this$0.attachListeners(set, this.root);
        }
        this.this$0.getObjectBindings(this.object, this.position);
        this.this$0.updateObjectViews(this.object);
    }
}
