/*
 * Walks from the given class up its superclass chain, not its interfaces, returning the first
 * declared match; it throws NoSuchMethodException with the name when no class declares one.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Finds a declared method in a class or its superclasses. */
class MethodLookup {
    static Method find(Class<?> declaringClass, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = declaringClass; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignore) {
            }
        }
        throw new NoSuchMethodException(name);
    }
}
