/*
 * toMap and toList walk a JSON tree through fromJsonValue, while toJsonObject and toJsonArray walk
 * maps and lists back through toJsonValue. Each helper recurses into nested containers, so nesting
 * depth is bounded only by the stack. All other values pass through unchanged in both directions.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deep conversion between JSON values and Java collections (objects to maps, arrays to lists, NULL to null).
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * Keys are JSON names, so K only works as String or a supertype of it; the casts are not
     * checked here.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> toMap(JSONObject json) throws JSONException {
        Map<K, V> map = new HashMap<K, V>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put((K) key, (V) fromJsonValue(json.get(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJsonValue(array.get(i)));
        }
        return list;
    }

    public static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys become text through String.valueOf. A null key becomes "null", and keys that
            // print alike overwrite each other; for example, 1 and "1" both become "1".
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return json;
    }

    public static JSONArray toJsonArray(List<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(toJsonValue(item));
        }
        return array;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSONObject.NULL is compared by identity and turned into Java null, the reverse of what
        // toJsonValue does.
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        // Any Map or List is converted, including nested ones. Arrays and other collections such
        // as Sets pass through as they are.
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return toJsonArray((List<?>) value);
        }
        // null becomes JSONObject.NULL so that the key survives; JSONObject.put with a plain null
        // would remove the key.
        if (value == null) {
            return JSONObject.NULL;
        }
        return value;
    }
}
