/*
 * Holds a user's goal values, seen experiment ids, current variant per experiment, pending variant
 * changes and two timestamps, all guarded by the object's lock. The constructor loads the stored
 * JSON once, and every mutation rewrites the whole state as one JSON string under the metrics key
 * through ConfigStore. getSyncState hands out copies for upload, and markSynced then drops the
 * uploaded changes. After close no further saves happen, though in-memory updates still do.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's result state: goal values, the experiments seen, the variant state with its unsynced
 * changes, and when results were last synced. Kept in the store's key/value table.
 */
public class MetricStore {
    static final String TAG = MetricStore.class.getSimpleName();
    static final String KEY = "metrics";

    private final PrefsStore prefs;
    private final ClientEnvironment environment;
    private final Map<String, Double> values = new HashMap<String, Double>();
    private final Set<Long> seenIds = new HashSet<Long>();
    private Map<Long, VariantChange> current = new HashMap<Long, VariantChange>();
    private List<VariantChange> changes = new ArrayList<VariantChange>();
    /**
     * -1 until updateSyncState first changes the state; it is saved and reloaded with the rest.
     */
    private long stateTime = -1L;
    /**
     * -1 until markSynced first runs.
     */
    private long lastSyncTime = -1L;
    private boolean closed;

    public MetricStore(PrefsStore prefs, ClientEnvironment environment) {
        this.prefs = prefs;
        this.environment = environment;
        load();
    }

    public synchronized StateChange getSyncState() {
        // The map and list are copied so that later mutations here do not alter a snapshot being
        // uploaded.
        return new StateChange(new HashMap<Long, VariantChange>(this.current),
                new ArrayList<VariantChange>(this.changes), this.stateTime);
    }

    public synchronized long getLastSyncTime() {
        return this.lastSyncTime;
    }

    public synchronized void updateSyncState(Map<Long, VariantChange> current, List<VariantChange> changes) {
        // Identical input leaves stateTime and storage untouched, so repeating the same update
        // does not move the timestamp.
        if (current.equals(this.current) && changes.equals(this.changes)) {
            return;
        }
        // Copies, so that later changes to the caller's collections do not alter the stored state.
        this.current = new HashMap<Long, VariantChange>(current);
        this.changes = new ArrayList<VariantChange>(changes);
        this.stateTime = System.currentTimeMillis();
        save();
    }

    /** The state was uploaded: its changes are no longer pending. */
    public synchronized void markSynced(StateChange synced) {
        // Removes, by equals, only the changes in the uploaded snapshot; changes recorded after
        // the snapshot stay pending.
        this.changes.removeAll(synced.getChanges());
        this.lastSyncTime = System.currentTimeMillis();
        save();
    }

    public synchronized void markSeen(long experimentId) {
        // Saves only when the id is new, so marking the same experiment again costs no write.
        if (this.seenIds.add(Long.valueOf(experimentId))) {
            save();
        }
    }

    public synchronized void setValue(String name, double value) {
        this.values.put(name, Double.valueOf(value));
        save();
    }

    public synchronized void addToValue(String name, double value) {
        Double previous = this.values.get(name);
        // A missing value counts as 0: adding 2.5 to an absent goal stores 2.5, and adding it
        // again stores 5.0.
        this.values.put(name, Double.valueOf(previous == null ? value : previous.doubleValue() + value));
        save();
    }

    public synchronized void close() {
        // Saves before setting closed, because save returns at once when closed is true.
        save();
        this.closed = true;
    }

    private void save() {
        if (this.closed) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // The whole state is rebuilt on each save; a JSON failure is logged before writeValue
            // runs, so the earlier stored string stays in place.
            json.put("values", new JSONObject(this.values));
            JSONArray seen = new JSONArray();
            for (Long id : this.seenIds) {
                seen.put(id.longValue());
            }
            json.put("seen", seen);
            JSONArray current = new JSONArray();
            for (VariantChange change : this.current.values()) {
                current.put(change.toJson());
            }
            json.put("current", current);
            JSONArray changes = new JSONArray();
            for (VariantChange change : this.changes) {
                changes.put(change.toJson());
            }
            json.put("changes", changes);
            json.put("stateTime", this.stateTime);
            json.put("lastSyncTime", this.lastSyncTime);
            ConfigStore.writeValue(this.prefs, KEY, json.toString());
        } catch (JSONException e) {
            ApptimizeLog.logErrorRemote(TAG, "Cannot store metrics", e);
        }
    }

    private void load() {
        String stored = ConfigStore.readValue(this.prefs, KEY);
        // With nothing stored, the defaults remain: empty collections and both times at -1.
        if (stored == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            // Every key is required, and a missing or malformed one stops loading there while
            // keeping what was read before it; a bad current array, for example, leaves values and
            // seen loaded but changes empty and both times at -1.
            JSONObject values = json.getJSONObject("values");
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                this.values.put(key, Double.valueOf(values.getDouble(key)));
            }
            JSONArray seen = json.getJSONArray("seen");
            for (int i = 0; i < seen.length(); i++) {
                this.seenIds.add(Long.valueOf(seen.getLong(i)));
            }
            JSONArray current = json.getJSONArray("current");
            for (int i = 0; i < current.length(); i++) {
                VariantChange change = VariantChange.fromJson(current.getJSONObject(i));
                // Keyed by experiment id, so a later entry with the same id replaces an earlier
                // one.
                this.current.put(Long.valueOf(change.getExperimentId()), change);
            }
            JSONArray changes = json.getJSONArray("changes");
            for (int i = 0; i < changes.length(); i++) {
                this.changes.add(VariantChange.fromJson(changes.getJSONObject(i)));
            }
            this.stateTime = json.getLong("stateTime");
            this.lastSyncTime = json.getLong("lastSyncTime");
        } catch (JSONException e) {
            ApptimizeLog.logErrorRemote(TAG, "Stored metrics are unreadable", e);
        }
    }
}
