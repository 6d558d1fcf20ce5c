package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook helper that Hooks loads from its dex, driven through reflection: it initialises the
 * runtime hooks, activates them and installs a trampoline on a method under the id that
 * {@link ReflectiveCheck} registers for it.
 */
class HookInstaller {
    private final Class<?> helper;

    HookInstaller(Class<?> helper) {
        this.helper = helper;
    }

    boolean initialize(boolean flag) {
        return Boolean.TRUE.equals(call("initialize", new Class<?>[] {boolean.class}, flag));
    }

    boolean activate() {
        return Boolean.TRUE.equals(call("activate", new Class<?>[0]));
    }

    // the method's trampoline passes the registered id to CallDispatcher.dispatchCall
    void install(Method method, int argumentCount, boolean flag) {
        call("install", new Class<?>[] {Method.class, long.class, int.class, boolean.class}, method, ReflectiveCheck.register(method), argumentCount, flag);
    }

    private Object call(String name, Class<?>[] types, Object... arguments) {
        try {
            return helper.getMethod(name, types).invoke(null, arguments);
        } catch (Exception e) {
            ApptimizeLog.logError(Hooks.LOG_TAG, name, e);
            return null;
        }
    }
}
