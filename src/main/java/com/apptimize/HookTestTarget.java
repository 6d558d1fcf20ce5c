package com.apptimize;

/** The method that the hook self-test hooks and calls; it keeps its name "a". */
class HookTestTarget {
    static String a(String value) {
        return value;
    }
}
