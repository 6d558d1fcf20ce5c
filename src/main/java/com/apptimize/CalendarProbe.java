package com.apptimize;

import java.lang.reflect.Method;
import java.util.GregorianCalendar;

/** Self-test probe: a hooked instance method of GregorianCalendar was reached. */
class CalendarProbe extends HookCallback {
    @Override
    public void onInvoke(Method method, Object receiver, Object[] arguments, Object defaultResult) {
        Hooks.testHookReached = receiver instanceof GregorianCalendar;
    }
}
