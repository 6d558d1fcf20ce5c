/*
 * One-shot handoff. set stores the value before releasing the single-count latch, so a thread that
 * returns from await sees that value.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * A value that is set once; await() blocks until then.
 */
public class Deferred {
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile Object value;

    public static Deferred create() {
        return new Deferred();
    }

    public void set(Object value) {
        this.value = value;
        this.latch.countDown();
    }

    public Object await() {
        try {
            this.latch.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the current value is returned, which is null
            // if set has not run yet.
            Thread.currentThread().interrupt();
        }
        return this.value;
    }
}
