/*
 * Immutable event definition. fromJson reads an optional id, a name and a conditions list, and
 * matches tests every condition against an evaluation context.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event definition the dashboard asks the SDK to evaluate: an id, a name and its conditions.
 */
public class EventEntry {
    private final Long id;
    private final String name;
    private final List<Condition> conditions;

    EventEntry(Long id, String name, List<Condition> conditions) {
        this.id = id;
        this.name = name;
        // The wrapper is read-only, but it still reflects any later change to the list that was
        // passed in.
        this.conditions = Collections.unmodifiableList(conditions);
    }

    static EventEntry fromJson(JSONObject json, ClientEnvironment env) throws JSONException, MetadataException {
        // An absent key and an explicit JSON null both leave the id null; getLong throws for a
        // value that is not numeric.
        Long id = json.has("id") && !json.isNull("id") ? Long.valueOf(json.getLong("id")) : null;
        String name = json.optString("name", null);
        List<Condition> conditions = new ArrayList<Condition>();
        JSONArray array = json.optJSONArray("conditions");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject conditionJson = array.getJSONObject(i);
                try {
                    conditions.add(Condition.fromJson(conditionJson, env));
                } catch (Exception e) {
                    // One bad condition aborts the whole entry. The message carries the event
                    // name, which shows as null when missing, and the raw condition JSON.
                    throw new MetadataException("Bad condition in event " + name + ": " + conditionJson, e);
                }
            }
        }
        return new EventEntry(id, name, conditions);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // true when every condition matches in the given context
    boolean matches(EvalContext context) {
        for (Condition condition : conditions) {
            Boolean matches = condition.matches(context);
            // A null result fails the entry just as false does. An entry with no conditions
            // matches every context.
            if (matches == null || !matches) {
                return false;
            }
        }
        return true;
    }
}
