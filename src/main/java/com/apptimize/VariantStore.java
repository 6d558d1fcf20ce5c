/*
 * Holds the variants of one experiment as a list, builds it from a JSON array of variant objects
 * and writes it back in the same order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The variants of one experiment, looked up by variant id.
 */
public class VariantStore {
    private final List<VariantEntry> entries;

    public VariantStore(List<VariantEntry> entries) {
        this.entries = entries;
    }

    public VariantEntry find(long variantId) {
        // The matcher gets the id and this reference; the loop stops at the first entry it
        // accepts, and find returns whatever the reference then holds, null if nothing set it.
        AtomicReference<VariantEntry> found = new AtomicReference<VariantEntry>();
        EntryMatcher matcher = new VariantIdMatcher(this, variantId, found);
        for (VariantEntry entry : this.entries) {
            if (matcher.matches(entry)) {
                break;
            }
        }
        return found.get();
    }

    public List<VariantEntry> getEntries() {
        return this.entries;
    }

    static VariantStore fromJson(JSONArray array) throws JSONException {
        List<VariantEntry> entries = new ArrayList<VariantEntry>();
        // A null array yields an empty store rather than an exception.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                entries.add(VariantEntry.fromJson(array.getJSONObject(i)));
            }
        }
        return new VariantStore(entries);
    }

    JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (VariantEntry entry : this.entries) {
            array.put(entry.toJson());
        }
        return array;
    }
}
