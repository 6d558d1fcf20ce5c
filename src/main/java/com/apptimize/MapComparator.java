/*
 * Compares two attribute maps deeply. equalMaps checks references, nulls, sizes and keys, and
 * equalValues recurses into nested maps and lists element by element, comparing numbers by value
 * and everything else with equals.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Deep equality of attribute maps; numbers compare by value (an Integer equals a Long of the same
 * value, as after a round trip through JSON).
 */
final class MapComparator {

    private MapComparator() {
    }

    static boolean equalMaps(Map<String, Object> a, Map<String, Object> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : a.entrySet()) {
            if (!b.containsKey(entry.getKey()) || !equalValues(entry.getValue(), b.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static boolean equalValues(Object x, Object y) {
        if (x instanceof Number && y instanceof Number) {
            Number n = (Number) x;
            Number m = (Number) y;
            // Integral types compare as longs, so Integer 3 equals Long 3 without losing precision
            // on large values; if either side is floating-point, both become doubles, so Integer 3
            // equals Double 3.0.
            if (isIntegral(n) && isIntegral(m)) {
                return n.longValue() == m.longValue();
            }
            // With doubles compared by ==, NaN never equals NaN and 0.0 equals -0.0.
            return n.doubleValue() == m.doubleValue();
        }
        if (x instanceof Map && y instanceof Map) {
            return equalMaps((Map<String, Object>) x, (Map<String, Object>) y);
        }
        if (x instanceof List && y instanceof List) {
            List<?> l = (List<?>) x;
            List<?> r = (List<?>) y;
            if (l.size() != r.size()) {
                return false;
            }
            for (int i = 0; i < l.size(); i++) {
                if (!equalValues(l.get(i), r.get(i))) {
                    return false;
                }
            }
            return true;
        }
        // Null equals only null.
        return x == null ? y == null : x.equals(y);
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
