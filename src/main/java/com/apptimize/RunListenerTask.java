/*
 * Runnable that carries an experiment and its first-run flag to
 * ExperimentManager.invokeRunListener, so that the listener call can be queued on an executor.
 */
package com.apptimize;

/**
 * Tells the app's run listener, on the callback executor.
 */
class RunListenerTask implements Runnable {
    final ExperimentManager this$0;
    final Experiment experiment;
    final boolean firstRun;

    RunListenerTask(ExperimentManager manager, Experiment experiment, boolean firstRun) {
        this.this$0 = manager;
        this.experiment = experiment;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        this.this$0.invokeRunListener(this.experiment, this.firstRun);
    }
}
