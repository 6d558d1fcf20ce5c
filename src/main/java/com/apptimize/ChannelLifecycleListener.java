/*
 * Drives the command channel's active flag from lifecycle callbacks: going idle sets it, while a
 * foreground activity or a stopped activity clears it.
 */
package com.apptimize;

import android.app.Activity;

class ChannelLifecycleListener implements ActivityLifecycleListener {
    final CommandChannel outer;

    private ChannelLifecycleListener(CommandChannel commandChannel) {
        this.outer = commandChannel;
    }

    @Override
    public void onIdle(){
        this.outer.setActive(true);
    }

    @Override
    public void onForeground(Activity activity) {
        this.outer.setActive(false);
    }

    /**
     * Stopping is handled exactly like coming to the foreground.
     */
    public void onActivityStopped(Activity activity) {
        onForeground(activity);
    }

    ChannelLifecycleListener(CommandChannel commandChannel, AccessTag tag) {
        this(commandChannel);
    }
}
