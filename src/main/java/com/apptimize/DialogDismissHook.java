/*
 * Hook callback for a dialog dismissal: passes the hooked call's receiver to each WindowListener
 * that WindowHooks holds.
 */
package com.apptimize;

import android.app.Dialog;

import java.lang.reflect.Method;

/** Hook of a Dialog being dismissed: tells the window listeners. */
class DialogDismissHook extends HookCallback {
    final WindowHooks this$0;

    DialogDismissHook(WindowHooks hooks) {
        this.this$0 = hooks;
    }

    @Override
    public void onInvoke(Method method, Object receiver, Object[] arguments, Object defaultResult) {
        // The hooked method, its arguments and its default result are not used.
        for (WindowListener listener : this.this$0.listeners) {
            listener.onScreenDismissed(receiver);
        }
    }
}
