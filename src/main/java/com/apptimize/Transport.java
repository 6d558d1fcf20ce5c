/*
 * Contract for a transport that starts and stops, resolves keys, drains events and serves config.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface Transport {

    void start();

    void stop();

    String resolveKey(String userID);

    List<JSONObject> drainEvents();

    int getPendingCount();

    JSONObject getConfig();

}
