/*
 * StoreLock backed by a ReentrantLock: it excludes only threads of this process, and a thread may
 * acquire it again while holding it.
 */
package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * In-process lock.
 */
final class DefaultStoreLock implements StoreLock {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void acquire() {
        lock.lock();
    }

    @Override
    public void release() {
        lock.unlock();
    }
}
