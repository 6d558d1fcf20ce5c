package com.apptimize;

import android.app.Activity;

/**
 * Work to do with the current Activity on its UI thread.
 */
interface ActivityCallback {
    void onActivity(Activity activity);
}
