package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per tracked root (activity, screen or object): its root view set and its path list.
 *
 * @param <K> The key type
 */
public class ViewCache<K> {
    private final Map<K, ExperimentSet> sets;
    private final Map<K, List<Variant>> bindings;

    /**
     * @param weakKeys True to drop an entry once its key is no longer used elsewhere
     */
    public ViewCache(boolean weakKeys) {
        if (weakKeys) {
            this.sets = new WeakHashMap<K, ExperimentSet>();
            this.bindings = new WeakHashMap<K, List<Variant>>();
        } else {
            this.sets = new HashMap<K, ExperimentSet>();
            this.bindings = new HashMap<K, List<Variant>>();
        }
    }

    public synchronized ExperimentSet getExperimentSet(K key) {
        return this.sets.get(key);
    }

    public synchronized void put(K key, ExperimentSet set) {
        this.sets.put(key, set);
    }

    public synchronized List<Variant> getBindings(K key) {
        return this.bindings.get(key);
    }

    public synchronized void put(K key, List<Variant> list) {
        this.bindings.put(key, list);
    }

    public synchronized Collection<ExperimentSet> getExperimentSets() {
        return new ArrayList<ExperimentSet>(this.sets.values());
    }

    public synchronized Iterable<K> getKeys() {
        List<K> keys = new ArrayList<K>(this.sets.keySet());
        for (K key : this.bindings.keySet()) {
            if (!this.sets.containsKey(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public synchronized void remove(K key) {
        this.sets.remove(key);
        this.bindings.remove(key);
    }
}
