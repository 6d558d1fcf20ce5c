/*
 * Marks its DelayedTask as pending under the task's lock, then runs the task's body outside that
 * lock.
 */
package com.apptimize;

class DelayedCallback implements Runnable {
    final DelayedTask owner;

    DelayedCallback(DelayedTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner.lock) {
            owner.pending = true;
        }
        owner.task.run();
    }
}
