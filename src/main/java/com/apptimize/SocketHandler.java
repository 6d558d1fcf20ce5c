package com.apptimize;

/**
 * Network-availability callbacks, registered with the environment's connector.
 */
public interface SocketHandler {

    void onNetworkAvailable();

    void onNetworkLost();
}
