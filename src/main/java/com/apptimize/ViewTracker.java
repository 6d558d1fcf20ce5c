/*
 * Holds the user's categories as a map from category name to a set of keys, parsed from a JSON
 * object of string arrays that ConfigStore.readValue returns for the "categories" key. The map is
 * loaded once in the constructor and reloaded on every loadFor. The same object serves as the
 * config stage and as the attribute provider, since both getters return this. Readers get copies
 * of the map taken under the lock, while the listener is called outside it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's categories (category name to keys) used by targeting, kept in the store's key/value
 * table. It is also the config stage that hands a config on once the categories are loaded,
 * and it tells its listener when they change.
 */
final class ViewTracker implements ImageSource, UserAttributeProvider {
    static final String TAG = ViewTracker.class.getSimpleName();
    static final String KEY = "categories";

    private final PrefsStore prefs;
    private final ClientEnvironment environment;
    private final ApiClient api;
    private final ActivityTaskRunner taskRunner;
    private final ExecutorService executor;
    private CategoryChangeListener listener;
    /**
     * Guarded by this. It is only ever replaced as a whole, never changed in place. The copies
     * handed out are shallow, so their key sets are these same set objects.
     */
    private Map<String, Set<String>> categories = new HashMap<String, Set<String>>();

    ViewTracker(PrefsStore prefs, ClientEnvironment environment, ApiClient api, ActivityTaskRunner taskRunner, ExecutorService executor) {
        this.prefs = prefs;
        this.environment = environment;
        this.api = api;
        this.taskRunner = taskRunner;
        this.executor = executor;
        this.categories = load();
    }

    synchronized void setListener(CategoryChangeListener listener) {
        this.listener = listener;
    }

    ImageSource getConfigSource() {
        return this;
    }

    UserAttributeProvider getCategoryState() {
        return this;
    }

    synchronized Map<String, Set<String>> getCategories() {
        return new HashMap<String, Set<String>>(categories);
    }

    @Override
    public synchronized Map<String, Set<String>> attributes() {
        // Callers cannot modify the returned map, but they can modify the key sets inside it,
        // because the sets are shared with the stored map.
        return Collections.unmodifiableMap(new HashMap<String, Set<String>>(categories));
    }

    // a new config: reload the stored categories, tell the listener when they changed
    @Override
    public void loadFor(ExperimentNode node, Runnable next) {
        // The store is read before the lock is taken, so the lock is not held during parsing.
        Map<String, Set<String>> loaded = load();
        CategoryChangeListener toNotify = null;
        synchronized (this) {
            // Map and set equality compare contents, so reloading the same stored JSON leaves the
            // map in place and notifies no one.
            if (!loaded.equals(categories)) {
                categories = loaded;
                toNotify = listener;
            }
        }
        // The next stage always runs, and it runs before the listener hears of a change.
        next.run();
        if (toNotify != null) {
            toNotify.onCategoriesChanged();
        }
    }

    @Override
    public void fetchFor(ExperimentNode node, Runnable next) {
        next.run();
    }

    /**
     * If nothing is stored, the result is an empty map. A JSON error is logged and the entries
     * parsed before the failure are kept. For example, with {"a":["x"],"b":5}, "a" is kept if it
     * is read before "b" fails.
     */
    private Map<String, Set<String>> load() {
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();
        String stored = ConfigStore.readValue(prefs, KEY);
        if (stored == null) {
            return result;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Iterator<String> names = json.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONArray keys = json.getJSONArray(name);
                Set<String> set = new HashSet<String>();
                for (int i = 0; i < keys.length(); i++) {
                    set.add(keys.getString(i));
                }
                result.put(name, set);
            }
        } catch (JSONException e) {
            ApptimizeLog.logError(TAG, "stored categories are not valid", e);
        }
        return result;
    }
}
