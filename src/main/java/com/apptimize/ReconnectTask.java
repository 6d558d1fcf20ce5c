/*
 * Timer task that calls the owning RealtimeClient's onRetryTimer each time the timer fires.
 */
package com.apptimize;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {
    final RealtimeClient this$0;

    ReconnectTask(RealtimeClient client) {
        this.this$0 = client;
    }

    @Override
    public void run() {
        this$0.onRetryTimer();
    }
}
