/*
 * Starts a SessionTimer from elapsedRealtime, which is monotonic and keeps counting during deep
 * sleep.
 */
package com.apptimize;

import android.os.SystemClock;

final class TimerFactory {
    private TimerFactory() {
    }

    static SessionTimer create() {
        return new SessionTimer(SystemClock.elapsedRealtime());
    }
}
