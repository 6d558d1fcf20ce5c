/*
 * Static helpers for attribute maps: casting a map's values to one type, counting non-null
 * arguments, and a one-level map equality that compares numbers by value.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    // Copies the map with every value cast to T (null values kept); a value of another type throws ClassCastException.
    public static <T> Map<String, T> toTypedMap(Map<String, Object> map, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), type.cast(entry.getValue()));
        }
        return result;
    }

    /**
     * With no arguments the count is 0; countNonNull(a, null, b) gives 2 when a and b are
     * non-null.
     */
    public static int countNonNull(Object... objects) {
        int count = 0;
        for (Object object : objects) {
            if (object != null) {
                count++;
            }
        }
        return count;
    }

    // Null-safe map equality; numbers are equal when their values are (Integer 1 == Long 1 == Double 1.0).
    public static boolean equal(Map<String, Object> a, Map<String, Object> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : a.entrySet()) {
            if (!b.containsKey(entry.getKey())) {
                return false;
            }
            Object x = entry.getValue();
            Object y = b.get(entry.getKey());
            if (x == null || y == null) {
                if (x != y) {
                    return false;
                }
            } else if (x instanceof Number && y instanceof Number) {
                // Every pair of numbers goes through Double.compare, so NaN equals NaN, 0.0
                // differs from -0.0, and two Longs above 2^53 that round to the same double count
                // as equal.
                if (Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue()) != 0) {
                    return false;
                }
            } else if (!x.equals(y)) {
                return false;
            }
        }
        return true;
    }
}
