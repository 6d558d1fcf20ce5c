/*
 * Keeps every recorded event payload twice: as a list of maps for reading, and as a JSONArray that
 * is written back to PrefsStore under the key "segments" after each addition. The constructor
 * reloads that array, so payloads survive restarts. handle appends one payload and rewrites the
 * whole array, and getSegments returns a copy of the list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the payloads of the user's recorded events; they are the segment frames that
 * map-matching targeting conditions look at. Kept in the store's key/value table.
 */
public class SegmentStore {
    static final String TAG = SegmentStore.class.getSimpleName();
    static final String KEY = "segments";

    private final PrefsStore prefs;
    private final ClientEnvironment environment;
    private final List<Map<String, Object>> segments = new ArrayList<Map<String, Object>>();
    private JSONArray stored;

    public SegmentStore(PrefsStore prefs, ClientEnvironment environment) {
        this.prefs = prefs;
        this.environment = environment;
        this.stored = new JSONArray();
        String json = ConfigStore.readValue(prefs, KEY);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    this.segments.add(JsonUtils.<String, Object>toMap(array.getJSONObject(i)));
                }
                this.stored = array;
            } catch (JSONException e) {
                ApptimizeLog.logErrorRemote(TAG, "Stored segments are unreadable", e);
            }
        }
    }

    public synchronized void handle(JSONObject payload) throws JSONException {
        this.segments.add(JsonUtils.<String, Object>toMap(payload));
        this.stored.put(payload);
        ConfigStore.writeValue(this.prefs, KEY, this.stored.toString());
    }

    public synchronized List<Map<String, Object>> getSegments() {
        return new ArrayList<Map<String, Object>>(this.segments);
    }
}
