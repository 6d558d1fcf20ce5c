package com.apptimize;

/**
 * Log tag of the status record ({@link DefaultStatusJson}).
 */
final class StatusLog {
    static final String TAG = StatusLog.class.getSimpleName();

    private StatusLog() {
    }
}
