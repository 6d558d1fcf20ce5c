package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registry entry of a hooked method, keyed by the id that the hook trampoline passes to
 * {@link CallDispatcher#dispatchCall}.
 */
final class ReflectiveCheck {
    private static final Map<Long, ReflectiveCheck> byId = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong(1);

    final long id;
    final Method method;

    private ReflectiveCheck(long id, Method method) {
        this.id = id;
        this.method = method;
    }

    /** Registers a hooked method; the returned id is what the trampoline passes for it. */
    static long register(Method method) {
        long id = nextId.getAndIncrement();
        byId.put(id, new ReflectiveCheck(id, method));
        return id;
    }

    static ReflectiveCheck forId(long id) {
        return byId.get(id);
    }
}
