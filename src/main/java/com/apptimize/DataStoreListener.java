package com.apptimize;

/**
 * Tells the dashboard, over the command channel, when the experiments were evaluated anew.
 */
class DataStoreListener implements StateListener {
    final CommandChannel this$0;

    private DataStoreListener(CommandChannel channel) {
        this.this$0 = channel;
    }

    DataStoreListener(CommandChannel channel, AccessTag tag) {
        this(channel);
    }

    @Override
    public void onStateChanged() {
        this$0.sendTimestamp(System.currentTimeMillis());
    }
}
