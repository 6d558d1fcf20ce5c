/*
 * Runnable that logs, at local debug level, the imageListener field of the SchedulerStartTask it
 * was built with.
 */
package com.apptimize;

class SchedulerStartAction implements Runnable {
    final SchedulerStartTask this$1;

    SchedulerStartAction(SchedulerStartTask task) {
        this.this$1 = task;
    }

    @Override
    public void run() {
        ApptimizeLog.logDebugLocal(SchedulerStartAction.class.getSimpleName(), "Image listener started: " + this$1.imageListener);
    }
}
