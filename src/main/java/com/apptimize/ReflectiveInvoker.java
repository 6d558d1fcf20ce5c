package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ReflectiveInvoker implements Scheduler {
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", ""};
        String[] strings = new String[encoded.length];
        // XOR-decodes each string with a repeating five-value key
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int xorKey = 0;
            do {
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
            } while (xorKey < chars.length);
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
    }

    private Map<String, Method> methods;
    private Object target;

    public ReflectiveInvoker(Object target, Map<String, Method> methods) {
        this.target = target;
        this.methods = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
    }

    private void invokeMethod(String methodName, Object[] args) {
        try {
            methods.get(methodName).invoke(target, args);
        } catch (IllegalAccessException e) {
            ApptimizeLog.logErrorThrowable(LogLevel.ERROR, STRINGS[0], e);
        } catch (InvocationTargetException e) {
            ApptimizeLog.logErrorThrowable(LogLevel.ERROR, STRINGS[1], e);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public long getElapsed() {
        return 0L;
    }

}
