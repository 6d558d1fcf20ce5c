package com.apptimize;

import java.lang.reflect.Method;

/**
 * A listener of a hooked method: called with the receiver and arguments of every hooked call.
 */
public abstract class HookCallback {
    /** Opaque guards; nothing sets them. */
    static int stop;
    static boolean toggled;

    public abstract void onInvoke(Method method, Object receiver, Object[] arguments, Object defaultResult);
}
