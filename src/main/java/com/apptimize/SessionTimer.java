package com.apptimize;

import android.os.SystemClock;

/**
 * Measures how long SDK startup takes; finish() logs the elapsed time.
 */
final class SessionTimer {
    private static final String TAG = "SessionTimer";
    private final long startMs;

    SessionTimer(long startMs) {
        this.startMs = startMs;
    }

    void finish() {
        ApptimizeLog.logDebug(TAG, "Startup took " + (SystemClock.elapsedRealtime() - startMs) + " ms");
    }
}
