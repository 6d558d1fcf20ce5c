/*
 * Calls methods of one target object by registered name, asynchronously: post looks up the method
 * and queues the call on the executor, and invoke runs it reflectively. The name map is copied and
 * made read-only at construction, so later changes to the builder's map do not affect it.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Reflective invoker: runs a method of the target, registered under a name, on the given executor.
 * Built by {@link SecondaryTimerBuilder}.
 */
class SecondaryTimer {
    static final String TAG = SecondaryTimer.class.getSimpleName();

    private final Object target;
    private final Map<String, Method> methods;
    private final Executor executor;

    SecondaryTimer(Object target, Map<String, Method> methods, Executor executor) {
        this.target = target;
        this.methods = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
        this.executor = executor;
    }

    void post(final String name, final Object... args) {
        final Method method = methods.get(name);
        // An unknown name is logged and dropped before anything is queued.
        if (method == null) {
            ApptimizeLog.logErrorRemote(TAG, "No method registered as " + name);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                invoke(method, args);
            }
        });
    }

    private void invoke(Method method, Object[] args) {
        try {
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (IllegalAccessException e) {
            ApptimizeLog.logErrorRemote(TAG, "Cannot access " + method.getName(), e);
        } catch (InvocationTargetException e) {
            // The exception thrown by the target method itself is logged, unwrapped from
            // InvocationTargetException.
            ApptimizeLog.logErrorRemote(TAG, "Call of " + method.getName() + " failed", e.getCause());
        }
    }
}
