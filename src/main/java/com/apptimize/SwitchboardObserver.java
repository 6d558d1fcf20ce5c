/*
 * Remembers the last foregrounded activity and, when the app goes idle, tells the
 * ViewBindingManager that this activity was destroyed. Both callbacks are synchronized on this
 * observer.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Detaches the manager from the foreground activity once the app went idle.
 */
class SwitchboardObserver implements ActivityLifecycleListener {
    final ViewBindingManager this$0;
    /**
     * The reference is weak, so a remembered activity can still be garbage collected. It starts
     * empty, so an idle event before any foreground event does nothing.
     */
    private WeakReference<Activity> foreground = new WeakReference<Activity>(null);

    private SwitchboardObserver(ViewBindingManager manager) {
        this.this$0 = manager;
    }

    SwitchboardObserver(ViewBindingManager manager, AccessTag tag) {
        this(manager);
    }

    @Override
    public synchronized void onIdle() {
        Activity activity = this.foreground.get();
        if (activity != null) {
            this.this$0.onActivityDestroyed(activity);
        }
    }

    @Override
    public synchronized void onForeground(Activity activity) {
        this.foreground = new WeakReference<Activity>(activity);
    }
}
