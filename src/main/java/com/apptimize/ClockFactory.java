/*
 * Creates the EventCache from the store and the scheduler; the environment argument is not passed
 * on.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;

final class ClockFactory {
    private ClockFactory() {
    }

    static EventCache create(PrefsStore store, ClientEnvironment environment, ScheduledExecutorService scheduler) {
        return new EventCache(store, scheduler);
    }
}
