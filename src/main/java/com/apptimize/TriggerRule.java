/*
 * Holds a visual change's ExperimentConfig together with two condition lists, any and all. It
 * converts the rule to and from a JSON object with the keys any, all and config, and the getters
 * return the stored lists as given.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A visual change that becomes active when its conditions hold.
 */
public class TriggerRule {
    private final List<Condition> anyConditions;
    private final List<Condition> allConditions;
    private final ExperimentConfig trigger;

    public TriggerRule(List<Condition> anyConditions, List<Condition> allConditions, ExperimentConfig trigger) {
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.trigger = trigger;
    }

    public List<Condition> getAnyConditions() {
        return this.anyConditions;
    }

    public List<Condition> getAllConditions() {
        return this.allConditions;
    }

    public ExperimentConfig getTrigger() {
        return this.trigger;
    }

    static TriggerRule fromJson(JSONObject json, ClientEnvironment env) throws JSONException {
        // Both condition arrays are optional, since optJSONArray yields null when a key is absent,
        // and they are handed to EventRequest.conditionsFromJson as they are. A missing config
        // throws JSONException.
        return new TriggerRule(EventRequest.conditionsFromJson(json.optJSONArray("any"), env),
                EventRequest.conditionsFromJson(json.optJSONArray("all"), env),
                ExperimentConfig.fromJson(json.getJSONObject("config")));
    }

    JSONObject toJson() throws JSONException {
        // toJson writes the same keys that fromJson reads, so a rule survives a round trip.
        JSONObject json = new JSONObject();
        json.put("any", EventRequest.conditionsToJson(this.anyConditions));
        json.put("all", EventRequest.conditionsToJson(this.allConditions));
        json.put("config", this.trigger.toJson());
        return json;
    }
}
