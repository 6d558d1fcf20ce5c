/*
 * Captures a hooked call's receiver, method, default result and arguments so the call can run
 * later through Hooks.dispatchHook.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** A hooked call, dispatched to its listeners when it is run. */
class DeferredInvocation implements Callable<Object> {
    private final Object receiver;
    private final Method method;
    private final Object defaultResult;
    private final Object[] arguments;

    DeferredInvocation(Object receiver, Method method, Object defaultResult, Object[] arguments) {
        this.receiver = receiver;
        this.method = method;
        this.defaultResult = defaultResult;
        this.arguments = arguments;
    }

    @Override
    public Object call() {
        // Whatever the dispatcher returns becomes the result of this Callable.
        return Hooks.dispatchHook(receiver, method, defaultResult, arguments);
    }
}
