package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/** The lock held while a hooked call is dispatched. */
class ReentrantGuard {
    private final ReentrantLock lock = new ReentrantLock();

    void enter() {
        lock.lock();
    }

    void exit() {
        lock.unlock();
    }
}
