/*
 * Passes WindowListener callbacks on to ViewBindingManager, wrapping each screen in a new
 * ScreenHolder. Because ScreenHolder compares screens by identity, the show and the dismiss of one
 * screen reach the manager as equal keys.
 */
package com.apptimize;

import android.view.View;

/**
 * Tells the manager when a dialog or popup is shown or dismissed.
 */
class ScreenWindowListener implements WindowListener {
    final ViewBindingManager this$0;

    private ScreenWindowListener(ViewBindingManager manager) {
        this.this$0 = manager;
    }

    ScreenWindowListener(ViewBindingManager manager, AccessTag tag) {
        this(manager);
    }

    @Override
    public void onScreenShown(Object screen, View root) {
        this.this$0.onScreenViewAdded(new ScreenHolder(screen), root);
    }

    @Override
    public void onScreenDismissed(Object screen) {
        this.this$0.onScreenRemoved(new ScreenHolder(screen));
    }
}
