package com.apptimize;

class SchedulerStartTask implements Runnable
{
    final TaskScheduler scheduler;
    final ImageListener imageListener;

    SchedulerStartTask(ImageListener imageListener,
                   TaskScheduler scheduler) {
        this.imageListener = imageListener;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.runSafely(new SchedulerStartAction(this));
    }

}
