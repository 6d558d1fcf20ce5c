package com.apptimize;

import org.json.JSONObject;

/**
 * Callbacks of the RealtimeClient.
 */
public interface ConnectionListener {

    // called when the socket has opened and the client is ready
    void onOpened();

    void onMessage(JSONObject message);

    void onReconnecting();
}
