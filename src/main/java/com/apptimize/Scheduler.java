package com.apptimize;

/**
 * A participant whose state is replicated to the app's other processes.
 */
public interface Scheduler {

    long computeChecksum();

    void onStart();

    void onStop();

    void onResume();
}
