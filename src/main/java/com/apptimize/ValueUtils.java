package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the JSON-form values of view properties.
 */
public class ValueUtils {

    /**
     * Null-safe equality. JSON null equals null, numbers compare by value, JSON objects and arrays by
     * their text.
     */
    public static boolean areEqual(final Object a, final Object b) {
        final Object left = (a == JSONObject.NULL) ? null : a;
        final Object right = (b == JSONObject.NULL) ? null : b;
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Number && right instanceof Number) {
            return ((Number)left).doubleValue() == ((Number)right).doubleValue();
        }
        if ((left instanceof JSONObject && right instanceof JSONObject)
                || (left instanceof JSONArray && right instanceof JSONArray)) {
            return left.toString().equals(right.toString());
        }
        return left.equals(right);
    }
}
