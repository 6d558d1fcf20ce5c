package com.apptimize;

import android.app.Activity;

/**
 * Told when the app goes idle (no started Activity) and when it comes back to the foreground.
 */
interface ActivityLifecycleListener {
    void onIdle();

    void onForeground(Activity activity);
}
