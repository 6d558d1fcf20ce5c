/*
 * Runnable that keeps a task runner together with the activity it expects, and on run hands an
 * ExpectedActivityCheck built from itself to SafeRunner under the runner's shared tag.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCheckTask implements Runnable {
    final ActivityTaskRunner runner;
    final Activity expectedActivity;

    ActivityCheckTask(ActivityTaskRunner runner, Activity expectedActivity) {
        this.runner = runner;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        SafeRunner.run(ActivityTaskRunner.tag, new ExpectedActivityCheck(this));
    }
}
