/*
 * Stores attribute maps keyed by AttributeKind and merges them into one view. put merges new
 * values into a kind's existing map and reports whether the stored map changed. get returns
 * read-only views, and an empty map for a kind with nothing stored. getAll layers DEFAULT first,
 * then the other kinds in enum order, then CUSTOM, so a later layer overrides the same key from an
 * earlier one.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Attribute maps by kind.
 */
class ScheduleRegistry {
    private final Map<AttributeKind, Map<String, Object>> maps = new HashMap<AttributeKind, Map<String, Object>>();

    // adds the values to the kind's map; true if that changed anything
    boolean put(AttributeKind kind, Map<String, Object> values) {
        Map<String, Object> previous = maps.get(kind);
        Map<String, Object> merged = new HashMap<String, Object>(get(kind));
        merged.putAll(values);
        // With no previous map, an empty merge counts as no change; for example put(K, {a:1})
        // twice returns true and then false.
        if (previous == null ? merged.isEmpty() : previous.equals(merged)) {
            return false;
        }
        maps.put(kind, merged);
        return true;
    }

    void remove(AttributeKind kind) {
        maps.remove(kind);
    }

    Map<String, Object> get(AttributeKind kind) {
        Map<String, Object> values = maps.get(kind);
        if (values == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(values);
    }

    // all kinds merged: defaults first, custom attributes last so that they win
    Map<String, Object> getAll() {
        Map<String, Object> merged = new HashMap<String, Object>(get(AttributeKind.DEFAULT));
        for (AttributeKind kind : AttributeKind.values()) {
            if (kind != AttributeKind.DEFAULT && kind != AttributeKind.CUSTOM) {
                merged.putAll(get(kind));
            }
        }
        merged.putAll(get(AttributeKind.CUSTOM));
        return merged;
    }

    Map<String, Object> getForChannel(AttributeScope scope) {
        return getAll();
    }
}
