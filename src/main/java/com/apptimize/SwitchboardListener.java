package com.apptimize;

import android.app.Activity;

/**
 * Attaches the manager to the activity that brings the app to the foreground.
 */
class SwitchboardListener implements ActivityLifecycleListener {
    final ViewBindingManager this$0;

    private SwitchboardListener(ViewBindingManager manager) {
        this.this$0 = manager;
    }

    SwitchboardListener(ViewBindingManager manager, AccessTag tag) {
        this(manager);
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onForeground(Activity activity) {
        this.this$0.onActivityForeground(activity);
    }
}
