package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Builder of a PrimaryTimer: the replicated methods of a Scheduler, registered by name.
 */
class PrimaryTimerBuilder {
    private final Scheduler target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    PrimaryTimerBuilder(Scheduler target) {
        this.target = target;
    }

    PrimaryTimerBuilder withMethod(String name, Method method) {
        this.methods.put(name, method);
        return this;
    }

    PrimaryTimer build(Executor executor) {
        return new PrimaryTimer(this.target, this.methods, executor);
    }
}
