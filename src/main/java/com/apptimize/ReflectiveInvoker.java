/*
 * Scheduler whose lifecycle callbacks are empty and whose checksum is always 0, holding a target
 * object and a name-to-Method table for calling methods reflectively. invokeMethod looks a name up
 * and invokes it on the target, logging access and invocation failures instead of throwing them.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ReflectiveInvoker implements Scheduler {
    static final String TAG = ReflectiveInvoker.class.getSimpleName();
    /**
     * Log messages for the two invoke failures, built once in the static block.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", ""};
        String[] strings = new String[encoded.length];
        // XOR-decodes each string with a repeating five-value key
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int xorKey = 0;
            while (xorKey < chars.length) {
                int xorConstant;
                switch (xorKey % 5) {
                    case 0:
                        xorConstant = 76;
                        break;
                    case 1:
                        xorConstant = 46;
                        break;
                    case 2:
                        xorConstant = 108;
                        break;
                    case 3:
                        xorConstant = 127;
                        break;
                    default:
                        xorConstant = 81;
                }
                chars[xorKey] = (char)(chars[xorKey] ^ xorConstant);
                xorKey++;
            }
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
    }

    private Map<String, Method> methods;
    private Object target;

    public ReflectiveInvoker(Object target, Map<String, Method> methods) {
        this.target = target;
        // Copied into a new map and wrapped read-only, so later changes to the caller's map do not
        // reach this instance.
        this.methods = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
    }

    private void invokeMethod(String methodName, Object[] args) {
        try {
            // methodName must be a key of methods, or get returns null and a NullPointerException
            // escapes; other unchecked errors such as IllegalArgumentException also propagate.
            methods.get(methodName).invoke(target, args);
        } catch (IllegalAccessException e) {
            ApptimizeLog.logError(TAG, STRINGS[0], e);
        } catch (InvocationTargetException e) {
            // InvocationTargetException carries whatever the called method itself threw.
            ApptimizeLog.logError(TAG, STRINGS[1], e);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public long computeChecksum() {
        return 0L;
    }

}
