package com.apptimize;

/**
 * Holds the manager's worker until start-up is complete ({@link EventSyncManager#markReady()}),
 * so that requests queued meanwhile are processed afterwards.
 */
class ScheduleTask implements Runnable {
    final EventSyncManager this$0;

    ScheduleTask(EventSyncManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        try {
            this$0.readyLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
