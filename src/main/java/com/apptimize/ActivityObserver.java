/*
 * Lets listeners subscribe to idle and foreground changes, and reports whether the app is idle
 * now.
 */
package com.apptimize;

public interface ActivityObserver {
    void addListener(ActivityLifecycleListener listener);

    boolean isIdle();
}
