package com.apptimize;

import android.app.Application;

/**
 * A source of activity lifecycle events (e.g. over Application.registerActivityLifecycleCallbacks).
 */
public interface LifecycleSource {
    void register(Application.ActivityLifecycleCallbacks callbacks);
}
