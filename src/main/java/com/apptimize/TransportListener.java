package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects a CommandChannel to its RealtimeClient: registers on open, dispatches server commands.
 */
class TransportListener implements ConnectionListener {
    final CommandChannel this$0;

    private TransportListener(CommandChannel channel) {
        this.this$0 = channel;
    }

    TransportListener(CommandChannel channel, AccessTag tag) {
        this(channel);
    }

    // the socket is open: introduce this client to the server
    @Override
    public void onOpened() {
        try {
            JSONObject hello = new JSONObject();
            hello.put("type", "hello");
            hello.put("appKey", this$0.appKey);
            hello.put("clientKey", this$0.clientKey);
            hello.put("instanceId", this$0.instanceId);
            this$0.transport.send(hello);
        } catch (JSONException e) {
            ApptimizeLog.logError(CommandChannel.logTag, "Could not build hello message", e);
        }
    }

    @Override
    public void onMessage(JSONObject message) {
        this$0.handleCommand(message, this$0.config);
    }

    // queued messages wait again until the server says it is ready
    @Override
    public void onReconnecting() {
        CommandChannel.access$000(this$0, false);
    }
}
