package com.apptimize;

/** Tells the log that the hook engine is installed. */
class InstallNotifier {
    static void notifyInstalled() {
        ApptimizeLog.logInfo(Hooks.LOG_TAG, "hooks installed");
    }
}
