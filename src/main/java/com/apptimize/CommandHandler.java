package com.apptimize;

import org.json.JSONObject;

/**
 * Executes the commands the dashboard sends over the command channel.
 */
public interface CommandHandler {

    void handleRefresh();

    void handleAction(JSONObject command);

    void handleMetrics(JSONObject command);

    void handleToggle(JSONObject command);

    void handleLiveTest(JSONObject command);

    void handleUpdate(JSONObject command);

    void handleSettings(JSONObject command);
}
