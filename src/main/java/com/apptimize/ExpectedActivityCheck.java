package com.apptimize;

/**
 * Drains the queued activity callbacks for the Activity its task expects.
 */
class ExpectedActivityCheck implements Runnable {
    final ActivityCheckTask this$0;

    ExpectedActivityCheck(ActivityCheckTask task) {
        this.this$0 = task;
    }

    @Override
    public void run() {
        ActivityTaskRunner.accessProcessActivity(this.this$0.runner, this.this$0.expectedActivity);
    }
}
