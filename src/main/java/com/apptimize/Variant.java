package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of a view path (a view, screen, activity or object descriptor), as a map of properties.
 * As a selector it matches an element that has all of its properties.
 */
public class Variant {
    private final Map<String, Object> values;

    public Variant(Map<String, Object> values) {
        this.values = new HashMap<String, Object>(values);
    }

    /**
     * Matches the other element against this one as a selector.
     * @return the number of properties matched, or -1 if one differs or is missing
     */
    public int compare(Variant other, ComparisonOptions options) {
        int matched = 0;
        for (Map.Entry<String, Object> entry : this.values.entrySet()) {
            Object value = other.values.get(entry.getKey());
            if (!sameValue(entry.getValue(), value)) {
                return -1;
            }
            matched++;
        }
        return matched;
    }

    private static boolean sameValue(Object expected, Object actual) {
        if (expected == null || actual == null) {
            return expected == actual;
        }
        if (expected instanceof Number && actual instanceof Number) {
            return ((Number) expected).doubleValue() == ((Number) actual).doubleValue();
        }
        return expected.equals(actual);
    }

    public JSONObject toJson() throws JSONException {
        return JsonUtils.toJsonObject(this.values);
    }

    public static List<Variant> fromJsonArray(JSONArray array) throws JSONException {
        List<Variant> variants = new ArrayList<Variant>();
        for (int i = 0; i < array.length(); i++) {
            variants.add(new Variant(JsonUtils.<String, Object>toMap(array.getJSONObject(i))));
        }
        return variants;
    }

    public static JSONArray toJsonArray(List<Variant> variants) throws JSONException {
        JSONArray array = new JSONArray();
        for (Variant variant : variants) {
            array.put(variant.toJson());
        }
        return array;
    }

    public static JSONArray serialize(List<Variant> variants) throws JSONException {
        return toJsonArray(variants);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Variant && ((Variant) other).values.equals(this.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public String toString() {
        return this.values.toString();
    }
}
