package com.apptimize;

/**
 * On a schedule event, re-broadcasts the owner's attribute state.
 */
class ScheduleRefreshListener implements Runnable {
    final DefaultScheduler this$0;

    ScheduleRefreshListener(DefaultScheduler owner) {
        this.this$0 = owner;
    }

    @Override
    public void run() {
        this$0.onResume();
    }
}
