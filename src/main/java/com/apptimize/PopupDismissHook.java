/*
 * Hook callback run when a PopupWindow is dismissed. It passes the receiver popup to each
 * WindowListener in the owning WindowHooks' listeners and ignores the method, arguments and
 * default result.
 */
package com.apptimize;

import android.widget.PopupWindow;

import java.lang.reflect.Method;

/** Hook of a PopupWindow being dismissed: tells the window listeners. */
class PopupDismissHook extends HookCallback {
    final WindowHooks this$0;

    PopupDismissHook(WindowHooks hooks) {
        this.this$0 = hooks;
    }

    @Override
    public void onInvoke(Method method, Object receiver, Object[] arguments, Object defaultResult) {
        for (WindowListener listener : this.this$0.listeners) {
            listener.onScreenDismissed(receiver);
        }
    }
}
