package com.apptimize;

import java.lang.reflect.Method;

/** Self-test probe: the hooked HookTestTarget.a was reached with its String argument. */
class StaticMethodProbe extends HookCallback {
    @Override
    public void onInvoke(Method method, Object receiver, Object[] arguments, Object defaultResult) {
        Hooks.testHookReached = true;
        Hooks.testHookVerified = arguments != null && arguments.length == 1 && arguments[0] instanceof String;
    }
}
