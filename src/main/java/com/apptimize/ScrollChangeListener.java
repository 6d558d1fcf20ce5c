package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Tells the manager that the views changed, so that it updates the tracked trees.
 */
class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    final ViewBindingManager this$0;

    ScrollChangeListener(ViewBindingManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void onScrollChanged() {
        this.this$0.postUpdate();
    }
}
