package com.apptimize;

import android.content.Context;

import java.io.File;

/**
 * Where the SDK keeps its crash report.
 */
final class FileLocator {
    static final String CRASH_REPORT = "apptimize_crash_report";

    private FileLocator() {
    }

    static File getCrashReportFile(Context context) {
        return new File(context.getFilesDir(), CRASH_REPORT);
    }

    // the crash report, or null when there is none
    static File find(Context context, ClientEnvironment environment) {
        File file = getCrashReportFile(context);
        return file.exists() ? file : null;
    }
}
