package com.apptimize;

/**
 * How a recorded request reaches the database: SYNC writes it at once, ASYNC leaves it in the
 * {@link EventCache} until the next flush.
 */
enum DispatchMode {
    SYNC,
    ASYNC
}
