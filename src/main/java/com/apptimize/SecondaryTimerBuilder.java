package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Builder of a SecondaryTimer: methods of the target registered by name, run on an executor.
 */
class SecondaryTimerBuilder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    SecondaryTimerBuilder(Object target) {
        this.target = target;
    }

    SecondaryTimerBuilder withMethod(String name, Method method) {
        this.methods.put(name, method);
        return this;
    }

    SecondaryTimer build(Executor executor) {
        return new SecondaryTimer(this.target, this.methods, executor);
    }
}
