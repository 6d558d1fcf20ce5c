package com.apptimize;

/**
 * Runs when the client's subscription is triggered (the network came up): starts connecting.
 */
class SubscriptionCallback implements Runnable {
    final RealtimeClient this$0;

    SubscriptionCallback(RealtimeClient client) {
        this.this$0 = client;
    }

    @Override
    public void run() {
        this$0.startConnecting();
    }
}
