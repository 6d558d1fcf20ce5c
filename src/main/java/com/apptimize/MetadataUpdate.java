/*
 * Parses a dashboard JSON message into one EventRequest built from the whole object and a list of
 * EventEntry objects built from its optional events array, then holds both read-only.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live metadata pushed by the dashboard: a config to preview and the event definitions to evaluate.
 */
public class MetadataUpdate {
    private final EventRequest request;
    private final List<EventEntry> eventEntries;

    private MetadataUpdate(EventRequest request, List<EventEntry> eventEntries) {
        this.request = request;
        this.eventEntries = Collections.unmodifiableList(eventEntries);
    }

    public static MetadataUpdate parse(JSONObject json, ClientEnvironment env) throws MetadataException, JSONException {
        EventRequest request = EventRequest.fromJson(json, env);
        List<EventEntry> entries = new ArrayList<EventEntry>();
        // optJSONArray makes the events array optional: when it is missing, the entry list is
        // empty instead of the parse failing.
        JSONArray events = json.optJSONArray("events");
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                // Entries keep the array's order; a non-object element or a failing entry aborts
                // the whole parse with its exception.
                entries.add(EventEntry.fromJson(events.getJSONObject(i), env));
            }
        }
        return new MetadataUpdate(request, entries);
    }

    // the pushed config, applied as a preview
    public EventRequest getRequest() {
        return request;
    }

    public List<EventEntry> getEventEntries() {
        return eventEntries;
    }
}
