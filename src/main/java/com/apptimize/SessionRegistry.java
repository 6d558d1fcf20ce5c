package com.apptimize;

/**
 * Holds the live {@link EventSyncManager} ({@code Apptimize.sessionRegistry}).
 */
class SessionRegistry {
    private volatile EventSyncManager manager;

    void register(EventSyncManager manager) {
        this.manager = manager;
    }
}
