package com.apptimize;

import java.lang.reflect.Method;

/** Replaces the result of a hooked method. */
interface MethodOverride {
    Object apply(Method method, Object receiver, Object defaultResult);
}
