/*
 * Models one experiment of the config tree together with the user's allocated variant. fromJson
 * reads it, with missing optional fields becoming null or defaults, and toJson writes the same
 * keys back with "type" set to "experiment". The allocated variant is not stored directly:
 * getVariant looks up variantId in the VariantStore on each call. getUriSources gathers the
 * visual-change configs of every variant, not only the allocated one.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment of the config tree with the variant allocated to this user.
 */
public class Experiment extends ExperimentNode {
    private final Long id;
    private final String name;
    private final Long variantId;
    private final Long startTime;
    private final int percent;
    private final List<Condition> conditions;
    private final VariantStore variants;
    private final JSONObject defaults;

    public Experiment(Long id, String name, Long variantId, Long startTime, int percent,
                      List<Condition> conditions, VariantStore variants, JSONObject defaults) {
        this.id = id;
        this.name = name;
        this.variantId = variantId;
        this.startTime = startTime;
        this.percent = percent;
        this.conditions = conditions;
        this.variants = variants;
        // Null defaults become an empty object, so getDefaults never returns null and callers can
        // iterate its keys directly.
        this.defaults = defaults == null ? new JSONObject() : defaults;
    }

    public Long getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public Long getVariantId() {
        return this.variantId;
    }

    /**
     * Null whenever getVariant gives null, for example when no variantId is set.
     */
    public String getVariantName() {
        VariantEntry entry = getVariant();
        return entry == null ? null : entry.getName();
    }

    public Long getStartTime() {
        return this.startTime;
    }

    /** Share of users (0-100) that take part; see PipelineVisitor. */
    public int getPercent() {
        return this.percent;
    }

    public List<Condition> getConditions() {
        return this.conditions;
    }

    /** The allocated variant, or null. */
    public VariantEntry getVariant() {
        // No allocation: returns null without consulting the store.
        if (this.variantId == null) {
            return null;
        }
        return this.variants.find(this.variantId.longValue());
    }

    /** Variable key to default value JSON, used while the user is not in the experiment. */
    public JSONObject getDefaults() {
        return this.defaults;
    }

    @Override
    public List<ExperimentConfig> getUriSources() {
        List<ExperimentConfig> configs = new ArrayList<ExperimentConfig>();
        // Configs of every variant are appended in store order, allocated or not. Nothing is
        // deduplicated, so a config shared by two variants appears twice.
        for (VariantEntry entry : this.variants.getEntries()) {
            configs.addAll(entry.getConfigs());
        }
        return configs;
    }

    static Experiment fromJson(JSONObject json, ClientEnvironment env) throws JSONException {
        // The id is required, since getLong throws JSONException when it is absent. The name may
        // be null, variantId and startTime become null when their keys are missing, and percent
        // defaults to 100. The env is used only for parsing conditions.
        return new Experiment(json.getLong("id"),
                json.optString("name", null),
                json.has("variantId") ? Long.valueOf(json.getLong("variantId")) : null,
                json.has("startTime") ? Long.valueOf(json.getLong("startTime")) : null,
                json.optInt("percent", 100),
                EventRequest.conditionsFromJson(json.optJSONArray("conditions"), env),
                VariantStore.fromJson(json.optJSONArray("variants")),
                json.optJSONObject("defaults"));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "experiment");
        json.put("id", this.id);
        json.put("name", this.name);
        // In org.json, put with a null value removes the key, so an unallocated experiment is
        // written without "variantId" and reads back as null.
        json.put("variantId", this.variantId);
        json.put("startTime", this.startTime);
        json.put("percent", this.percent);
        json.put("conditions", EventRequest.conditionsToJson(this.conditions));
        json.put("variants", this.variants.toJson());
        json.put("defaults", this.defaults);
        return json;
    }
}
