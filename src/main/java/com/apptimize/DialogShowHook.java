/*
 * Hook callback for a dialog being shown: each WindowListener in WindowHooks gets the dialog and
 * the decor view of its window.
 */
package com.apptimize;

import android.app.Dialog;

import java.lang.reflect.Method;

/** Hook of a Dialog being shown: tells the window listeners. */
class DialogShowHook extends HookCallback {
    final WindowHooks this$0;

    DialogShowHook(WindowHooks hooks) {
        this.this$0 = hooks;
    }

    @Override
    public void onInvoke(Method method, Object receiver, Object[] arguments, Object defaultResult) {
        for (WindowListener listener : this.this$0.listeners) {
            // The receiver is cast to Dialog. A dialog without a window yields a null view instead
            // of an exception.
            listener.onScreenShown(receiver, ((Dialog) receiver).getWindow() == null ? null : ((Dialog) receiver).getWindow().getDecorView());
        }
    }
}
