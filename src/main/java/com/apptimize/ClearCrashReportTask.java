/*
 * Deletes the stored crash report file and then resets the shared reference to an empty
 * CrashReport; when no file exists nothing changes.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

final class ClearCrashReportTask implements Runnable {
    final Context ctx;
    final AtomicReference crashReport;

    ClearCrashReportTask(Context context, AtomicReference reference) {
        this.ctx = context;
        this.crashReport = reference;
    }

    @Override
    public void run() {
        File file = FileLocator.getCrashReportFile(this.ctx);
        if (file.exists()) {
            file.delete();
            // The reference is reset whether or not the delete succeeded.
            this.crashReport.set(new CrashReport(null));
        }
    }
}
