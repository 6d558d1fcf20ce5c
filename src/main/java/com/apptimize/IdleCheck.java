/*
 * A Runnable that calls notifyIdle on its tracker when run.
 */
package com.apptimize;

class IdleCheck implements Runnable {
    final ActivityLifecycleTracker this$0;

    IdleCheck(ActivityLifecycleTracker tracker) {
        this.this$0 = tracker;
    }

    @Override
    public void run() {
        this.this$0.notifyIdle();
    }
}
