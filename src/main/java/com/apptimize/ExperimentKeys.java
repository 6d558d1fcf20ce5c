package com.apptimize;

/**
 * Builds the keys under which values are stored in the configuration (prefix, optional scope,
 * name, joined by ':'), and turns a key back into the name shown in logs.
 */
final class ExperimentKeys {
    static final char SEPARATOR = ':';

    private ExperimentKeys() {
    }

    static String buildKey(String prefix, String scope, String name) {
        StringBuilder key = new StringBuilder();
        if (prefix != null && prefix.length() > 0) {
            key.append(prefix).append(SEPARATOR);
        }
        if (scope != null && scope.length() > 0) {
            key.append(scope).append(SEPARATOR);
        }
        return key.append(name).toString();
    }

    static String displayName(String key) {
        if (key == null) {
            return null;
        }
        return key.substring(key.lastIndexOf(SEPARATOR) + 1);
    }
}
