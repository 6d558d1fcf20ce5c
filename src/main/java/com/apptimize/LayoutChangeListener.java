package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Tells the manager that the views changed, so that it updates the tracked trees.
 */
class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewBindingManager this$0;

    LayoutChangeListener(ViewBindingManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void onGlobalLayout() {
        this.this$0.postUpdate();
    }
}
