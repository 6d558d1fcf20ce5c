/*
 * Implements CommandHandler for devices where the view hooks are unavailable. A refresh resets the
 * global Apptimize.stateManager when one is set. Every other command, from actions to settings,
 * goes to unsupported, which sends a remote warning with the command text and does nothing else.
 */
package com.apptimize;

import android.content.Context;

import org.json.JSONObject;

/**
 * Answers the dashboard's commands when the view hooks cannot be installed on this device:
 * a refresh syncs the configuration again; view commands are logged as unsupported.
 */
final class FallbackHandler implements CommandHandler {
    static final String TAG = FallbackHandler.class.getSimpleName();

    final CommandChannel channel;
    final Context context;

    FallbackHandler(CommandChannel channel, Context context) {
        this.channel = channel;
        this.context = context;
    }

    @Override
    public void handleRefresh() {
        // With no state manager set yet, a refresh does nothing and logs nothing.
        if (Apptimize.stateManager != null) {
            Apptimize.stateManager.reset();
        }
    }

    @Override
    public void handleAction(JSONObject command) {
        unsupported(command);
    }

    @Override
    public void handleMetrics(JSONObject command) {
        unsupported(command);
    }

    @Override
    public void handleToggle(JSONObject command) {
        unsupported(command);
    }

    @Override
    public void handleLiveTest(JSONObject command) {
        unsupported(command);
    }

    @Override
    public void handleUpdate(JSONObject command) {
        unsupported(command);
    }

    @Override
    public void handleSettings(JSONObject command) {
        unsupported(command);
    }

    private void unsupported(JSONObject command) {
        // The whole command JSON is put into the message through string concatenation.
        ApptimizeLog.logWarningRemote(TAG, "view features are not supported on this device; ignored " + command);
    }
}
