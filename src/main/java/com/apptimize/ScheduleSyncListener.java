package com.apptimize;

/**
 * On a schedule event, reports the owner's attribute checksum.
 */
class ScheduleSyncListener implements Runnable {
    final DefaultScheduler this$0;

    ScheduleSyncListener(DefaultScheduler owner) {
        this.this$0 = owner;
    }

    @Override
    public void run() {
        ApptimizeLog.logDebugLocal(DefaultScheduler.TAG, "Attributes in sync, checksum " + this$0.computeChecksum());
    }
}
