/*
 * When run, passes a SchedulerStartAction wrapping this task to the scheduler's runSafely, which
 * gives the action access to the image listener.
 */
package com.apptimize;

class SchedulerStartTask implements Runnable
{
    final ActivityTaskRunner scheduler;
    final ImageListener imageListener;

    SchedulerStartTask(ImageListener imageListener,
                   ActivityTaskRunner scheduler) {
        this.imageListener = imageListener;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.runSafely(new SchedulerStartAction(this));
    }

}
