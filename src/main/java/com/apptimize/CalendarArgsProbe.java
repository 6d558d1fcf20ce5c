package com.apptimize;

import java.lang.reflect.Method;
import java.util.GregorianCalendar;

/** Self-test probe: a hooked GregorianCalendar method was reached with its receiver. */
class CalendarArgsProbe extends HookCallback {
    @Override
    public void onInvoke(Method method, Object receiver, Object[] arguments, Object defaultResult) {
        Hooks.testHookReached = true;
        Hooks.testHookVerified = receiver instanceof GregorianCalendar;
    }
}
