package com.apptimize;

/**
 * The config-sync task: reset drops the synced state and syncs again.
 */
public interface StateManager {

    void reset();
}
