/*
 * Forwards websocket events to the owning RealtimeClient. Open and error events go to its instance
 * methods, while text, binary and close events go through its static dispatch helpers with the
 * client as the first argument.
 */
package com.apptimize;

/**
 * The websocket listener of a RealtimeClient.
 */
public class SocketListener {
    final RealtimeClient this$0;

    SocketListener(RealtimeClient client) {
        this.this$0 = client;
    }

    public void onConnect() {
        this$0.onSocketOpened();
    }

    public void onMessage(String message) {
        RealtimeClient.dispatchText(this$0, message);
    }

    public void onMessage(byte[] message) {
        RealtimeClient.dispatchBinary(this$0, message);
    }

    public void onDisconnect(int code, String reason) {
        RealtimeClient.dispatchClose(this$0, code, reason);
    }

    public void onError(Exception error) {
        this$0.onFailure(error);
    }
}
