package com.apptimize;

/**
 * Told on the main thread after the experiments were evaluated anew.
 */
public interface StateListener {
    void onStateChanged();
}
