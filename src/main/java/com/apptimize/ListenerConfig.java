package com.apptimize;

import java.util.concurrent.Executor;

/**
 * How the tracker delivers its calls to a listener: on the given executor, or at once on the
 * calling thread when there is none.
 */
public class ListenerConfig {
    private final Executor executor;

    public ListenerConfig(Executor executor) {
        this.executor = executor;
    }

    void deliver(Runnable call) {
        if (this.executor == null) {
            call.run();
            return;
        }
        this.executor.execute(call);
    }
}
