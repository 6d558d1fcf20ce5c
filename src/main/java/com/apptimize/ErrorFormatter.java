package com.apptimize;

/**
 * SDK version text: the key that identifies this SDK version in server-side lists, and the
 * version part of the User-Agent.
 */
final class ErrorFormatter {
    static final String PLATFORM = "android";
    static final String SDK_VERSION = "1.0";

    private ErrorFormatter() {
    }

    static String getKey() {
        return PLATFORM + "-" + SDK_VERSION;
    }

    static String describe() {
        return PLATFORM + "-sdk/" + SDK_VERSION;
    }
}
