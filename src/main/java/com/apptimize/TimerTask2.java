package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Builder of a SecondaryTimer: methods of the target registered by name, run on an executor.
 */
class TimerTask2 {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    TimerTask2(Object target) {
        this.target = target;
    }

    TimerTask2 withMethod(String name, Method method) {
        this.methods.put(name, method);
        return this;
    }

    SecondaryTimer build(Executor executor) {
        return new SecondaryTimer(this.target, this.methods, executor);
    }
}
