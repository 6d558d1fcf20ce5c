/*
 * Hook callback run when a PopupWindow is shown. It passes the receiver and its content view to
 * each WindowListener in the owning WindowHooks' listeners.
 */
package com.apptimize;

import android.widget.PopupWindow;

import java.lang.reflect.Method;

/** Hook of a PopupWindow being shown: tells the window listeners. */
class PopupUpdateHook extends HookCallback {
    final WindowHooks this$0;

    PopupUpdateHook(WindowHooks hooks) {
        this.this$0 = hooks;
    }

    @Override
    public void onInvoke(Method method, Object receiver, Object[] arguments, Object defaultResult) {
        for (WindowListener listener : this.this$0.listeners) {
            // The receiver is cast to PopupWindow, so a receiver of another type throws
            // ClassCastException here.
            listener.onScreenShown(receiver, ((PopupWindow) receiver).getContentView());
        }
    }
}
