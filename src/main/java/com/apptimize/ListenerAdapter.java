/*
 * Reacts to network changes for a RealtimeClient: regained network schedules a retry only when the
 * client was waiting for network, and lost network disconnects it.
 */
package com.apptimize;

/**
 * Network-availability callbacks of a RealtimeClient.
 */
class ListenerAdapter implements SocketHandler {
    final RealtimeClient this$0;

    ListenerAdapter(RealtimeClient client) {
        this.this$0 = client;
    }

    @Override
    public void onNetworkAvailable() {
        synchronized (this$0) {
            if (this$0.state != ConnectionState.WAITING_FOR_NETWORK) {
                return;
            }
            this$0.state = ConnectionState.RETRY_SCHEDULED;
        }
        this$0.subscription.trigger();
    }

    @Override
    public void onNetworkLost() {
        this$0.disconnect();
    }
}
