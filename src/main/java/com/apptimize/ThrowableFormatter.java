package com.apptimize;

import android.util.Log;

/** A throwable's stack trace as text. */
class ThrowableFormatter {
    static String format(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
