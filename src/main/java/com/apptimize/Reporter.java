/*
 * Loads the flag map from a JSON string in the store when it is constructed. update replaces and
 * persists the map only when the new map differs from the held one. current and getFlags both hand
 * out copies, so callers cannot change the held map. After construction, every access goes through
 * synchronized methods.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feature flags (flag name to on/off) of the latest configuration, kept in the store's
 * key/value table so that they hold from the start of the next run.
 */
final class Reporter {
    static final String TAG = Reporter.class.getSimpleName();
    static final String KEY = "featureFlags";

    private final PrefsStore prefs;
    private final ClientEnvironment environment;
    private Map<String, Boolean> flags = new HashMap<String, Boolean>();

    Reporter(PrefsStore prefs, ClientEnvironment environment) {
        this.prefs = prefs;
        this.environment = environment;
        String stored = ConfigStore.readValue(prefs, KEY);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getBoolean throws JSONException for a non-boolean value, and the catch below
                    // logs it. Keys read before the bad one stay in flags; the bad key and any
                    // keys after it are dropped.
                    flags.put(key, json.getBoolean(key));
                }
            } catch (JSONException e) {
                ApptimizeLog.logError(TAG, "stored flags are not valid", e);
            }
        }
    }

    synchronized void update(Map<String, Boolean> variantStates, EvalContext context) {
        Map<String, Boolean> updated = new HashMap<String, Boolean>();
        // A null map counts as empty, so it clears any flags that were held and persists "{}".
        if (variantStates != null) {
            updated.putAll(variantStates);
        }
        // An equal map skips the store write, so repeating the same flags does not touch the
        // database.
        if (updated.equals(flags)) {
            return;
        }
        flags = updated;
        ConfigStore.writeValue(prefs, KEY, new JSONObject(updated).toString());
    }

    synchronized Map<String, Boolean> current() {
        return new HashMap<String, Boolean>(flags);
    }

    synchronized Map<String, Boolean> getFlags() {
        return new HashMap<String, Boolean>(flags);
    }
}
