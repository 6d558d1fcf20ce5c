package com.apptimize;

import android.app.Activity;

class ChannelLifecycleListener implements ActivityLifecycleListener {
    final CommandChannel outer;

    private ChannelLifecycleListener(CommandChannel commandChannel) {
        this.outer = commandChannel;
    }

    @Override
    public void onForeground(){
        this.outer.setActive(true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.outer.setActive(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onActivityPaused(activity);
    }

    ChannelLifecycleListener(CommandChannel commandChannel, ChannelListenerAccessTag tag) {
        this(commandChannel);
    }
}
