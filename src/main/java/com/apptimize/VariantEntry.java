/*
 * Describes one experiment variant read from or written to JSON: its id, an optional name, a
 * values object of variable settings and a list of experiment configs. The constructor swaps a
 * null values object or config list for an empty one, so those getters never return null.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of an experiment: its id, name, variable values and visual changes.
 */
public class VariantEntry {
    private final long variantId;
    private final String name;
    private final JSONObject values;
    private final List<ExperimentConfig> configs;

    public VariantEntry(long variantId, String name, JSONObject values, List<ExperimentConfig> configs) {
        this.variantId = variantId;
        this.name = name;
        // These defaults let fromJson pass an absent "values" or "configs" straight through as
        // null.
        this.values = values == null ? new JSONObject() : values;
        this.configs = configs == null ? new ArrayList<ExperimentConfig>() : configs;
    }

    public long getVariantId() {
        return this.variantId;
    }

    public String getName() {
        return this.name;
    }

    /** Variable key to value JSON (read by ValueParser). */
    public JSONObject getValues() {
        return this.values;
    }

    public List<ExperimentConfig> getConfigs() {
        return this.configs;
    }

    static VariantEntry fromJson(JSONObject json) throws JSONException {
        JSONArray configs = json.optJSONArray("configs");
        // Only "id" is required: getLong throws JSONException when it is absent or not numeric,
        // while a missing "name" stays null.
        return new VariantEntry(json.getLong("id"),
                json.optString("name", null),
                json.optJSONObject("values"),
                configs == null ? null : ExperimentConfig.fromJsonArray(configs));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.variantId);
        json.put("name", this.name);
        json.put("values", this.values);
        json.put("configs", ExperimentConfig.toJsonArray(this.configs));
        return json;
    }
}
