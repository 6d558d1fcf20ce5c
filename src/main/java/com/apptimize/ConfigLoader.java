/*
 * Keeps an in-memory map from experiment id to first-participation time, loaded once from the
 * store's "participation" value, a JSON object keyed by decimal id strings. Every change rewrites
 * that whole value. markParticipated adds entries and update drops ids the given state no longer
 * names. Reads return copies, and every access synchronizes on the instance.
 */
package com.apptimize;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When this user first took part in each experiment (experiment id to time in ms), kept in the
 * store's key/value table.
 */
final class ConfigLoader {
    static final String TAG = ConfigLoader.class.getSimpleName();
    static final String KEY = "participation";

    private final PrefsStore prefs;
    private final ClientEnvironment environment;
    private final Map<Long, Long> times = new HashMap<Long, Long>();

    ConfigLoader(PrefsStore prefs, ClientEnvironment environment) {
        this.prefs = prefs;
        this.environment = environment;
        String stored = ConfigStore.readValue(prefs, KEY);
        // When the stored text fails to parse, the error is logged and the entries read before the
        // failure stay in the map.
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    times.put(Long.valueOf(key), json.getLong(key));
                }
            } catch (JSONException e) {
                ApptimizeLog.logError(TAG, "stored participation is not valid", e);
            } catch (NumberFormatException e) {
                ApptimizeLog.logError(TAG, "stored participation is not valid", e);
            }
        }
    }

    // records the participation; true when it is the first one for this experiment
    synchronized boolean markParticipated(long experimentId) {
        if (times.containsKey(experimentId)) {
            // A repeat call returns false and keeps the first recorded time.
            return false;
        }
        // Wall-clock time, not the environment's timestamp.
        times.put(experimentId, System.currentTimeMillis());
        save();
        return true;
    }

    synchronized boolean hasParticipated(long experimentId) {
        return times.containsKey(experimentId);
    }

    synchronized Map<Long, Long> getParticipationTimes() {
        // The map is copied before being wrapped, so the caller never sees later changes.
        return Collections.unmodifiableMap(new HashMap<Long, Long>(times));
    }

    // forgets the experiments that the state no longer has
    synchronized void update(ExperimentState state) {
        if (state == null) {
            return;
        }
        // The ids to keep are the values of the state's name-to-id map.
        Collection<Long> ids = state.getIdsByName().values();
        // retainAll returns true only when something was removed, so an unchanged map is not
        // rewritten.
        if (times.keySet().retainAll(ids)) {
            save();
        }
    }

    private void save() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<Long, Long> entry : times.entrySet()) {
                // Ids are written as decimal strings, for example 42 as "42", which the
                // constructor reads back with Long.valueOf.
                json.put(String.valueOf(entry.getKey()), entry.getValue().longValue());
            }
        } catch (JSONException e) {
            ApptimizeLog.logError(TAG, "cannot save participation", e);
            // When the JSON cannot be built, nothing is written and the in-memory change remains.
            return;
        }
        ConfigStore.writeValue(prefs, KEY, json.toString());
    }
}
