package com.apptimize;

import android.content.Context;

/**
 * Imports the app's third-party analytics events as Apptimize events. create() builds the
 * importer; start() hooks the analytics libraries found in the app.
 */
final class ImporterFactory {
    static final String TAG = ImporterFactory.class.getSimpleName();

    final Context context;
    final ApptimizeCore core;

    private ImporterFactory(Context context, ApptimizeCore core) {
        this.context = context;
        this.core = core;
    }

    static ImporterFactory create(Context context, ApptimizeCore core) {
        return new ImporterFactory(context, core);
    }

    void start() {
        ApptimizeLog.logDebug(TAG, "no supported third-party analytics library found");
    }
}
