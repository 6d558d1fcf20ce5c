/*
 * Copies the sequence number, four timestamps and the attribute map from its builder. getPayload
 * turns them into one JSON object, adds the subclass's name as type and then the subclass's own
 * fields. The static parse methods read the same keys back from a stored payload, and subclasses
 * supply getKind, getName and writeFields.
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
 * A record of the SDK's event log. Built by a {@link QueryBuilder}; its payload is the JSON that is
 * stored in the event table and uploaded.
 */
public abstract class BaseRequest {
    // guards that nothing sets
    static boolean skipChecks;
    static boolean controlFlag;

    static final String KEY_SEQUENCE = "seq";
    static final String KEY_TIME = "time";
    static final String KEY_WALL_TIME = "wallTime";
    static final String KEY_UPTIME = "uptime";
    static final String KEY_BOOT_TIME = "bootTime";
    static final String KEY_ATTRIBUTES = "attributes";
    static final String KEY_TYPE = "type";

    /**
     * Only the sequence number is not final, so it can be reassigned after construction; the
     * timestamps and attributes are fixed.
     */
    long sequenceNumber;
    final long eventTime;
    final long wallTime;
    final long uptime;
    final long bootTime;
    final Map<String, Object> attributes;

    @SuppressWarnings("unchecked")
    protected BaseRequest(QueryBuilder<?, ?> builder) {
        // Each value is read through the builder's static accessors: seq, time, wall time, uptime,
        // boot time, then attributes.
        this.sequenceNumber = QueryBuilder._access$000(builder);
        this.eventTime = QueryBuilder._access$100(builder);
        this.wallTime = QueryBuilder._access$200(builder);
        this.uptime = QueryBuilder._access$300(builder);
        this.bootTime = QueryBuilder._access$400(builder);
        this.attributes = QueryBuilder._access$500(builder);
    }

    abstract int getKind();

    abstract String getName();

    protected abstract void writeFields(JSONObject json) throws JSONException;

    Map<String, Object> getAttributes() {
        return attributes;
    }

    JSONObject getPayload() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_SEQUENCE, sequenceNumber);
        json.put(KEY_TIME, eventTime);
        json.put(KEY_WALL_TIME, wallTime);
        json.put(KEY_UPTIME, uptime);
        json.put(KEY_BOOT_TIME, bootTime);
        // Attributes are written only when non-null; parseAttributes turns a missing key back into
        // an empty map, so null and empty both read back as empty.
        if (attributes != null) {
            json.put(KEY_ATTRIBUTES, new JSONObject(attributes));
        }
        json.put(KEY_TYPE, getName());
        // type is put before writeFields, so a subclass writing a key of the same name replaces
        // it, as it could replace any base key.
        writeFields(json);
        return json;
    }

    /**
     * getLong throws JSONException when seq is missing or cannot be read as a number, so callers
     * must handle a malformed payload.
     */
    static long parseSequence(JSONObject payload) throws JSONException {
        return payload.getLong(KEY_SEQUENCE);
    }

    static long parseServerTime(JSONObject payload) throws JSONException {
        return payload.getLong(KEY_TIME);
    }

    static Map<String, Object> parseAttributes(JSONObject payload) throws JSONException {
        // optJSONObject gives null both when the key is absent and when its value is not an
        // object.
        JSONObject json = payload.optJSONObject(KEY_ATTRIBUTES);
        if (json == null) {
            return new HashMap<>();
        }
        return toMap(json);
    }

    /**
     * Converts recursively through toValue, so nested objects become maps and arrays become lists
     * at any depth; for example {"a":[1,{"b":null}]} reads back as a=[1, {b=null}].
     */
    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        // JSONObject.NULL is the library's placeholder for JSON null and is turned back into Java
        // null; other scalars are returned as parsed.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value;
    }
}
