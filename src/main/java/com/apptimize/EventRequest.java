/*
 * Group node of the config tree. fromJson builds it recursively from JSON, reading children,
 * trigger rules and a flags map, and toJson writes the same shape back with type group.
 * getExperiments and findExperiment flatten nested groups depth first, while getUriSources
 * collects sources from children and triggers. revision and endpoints are fields inherited from
 * ExperimentNode; fromJson passes 0 and null for them and then calls readCommon for the fields
 * every node shares.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of the config tree; the root group is the downloaded config.
 * Children are experiments and nested groups.
 */
public class EventRequest extends ExperimentNode {
    private final String name;
    private final List<Condition> conditions;
    private final List<ExperimentNode> children;
    private final List<TriggerRule> triggerRules;
    private final Map<String, Boolean> variantStates;

    public EventRequest(String name, int revision, List<String> endpoints, List<Condition> conditions,
                        List<ExperimentNode> children, List<TriggerRule> triggerRules,
                        Map<String, Boolean> variantStates) {
        this.name = name;
        this.revision = revision;
        // A null endpoint list becomes an empty one. The other lists and the map are stored as
        // given, without copying.
        this.endpoints = endpoints == null ? new ArrayList<String>() : endpoints;
        this.conditions = conditions;
        this.children = children;
        this.triggerRules = triggerRules;
        this.variantStates = variantStates;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public List<Condition> getConditions() {
        return this.conditions;
    }

    public List<ExperimentNode> getChildren() {
        return this.children;
    }

    public List<TriggerRule> getTriggerRules() {
        return this.triggerRules;
    }

    /** Feature flag states the config defines (flag name to on/off). */
    public Map<String, Boolean> getVariantStates() {
        return this.variantStates;
    }

    /** Runs the visitor over the children of this group. */
    public void accept(PipelineVisitor visitor) {
        // Only direct children are visited; a nested group is handed to the visitor as one node,
        // not descended into here.
        for (ExperimentNode child : this.children) {
            visitor.visit(child);
        }
    }

    /**
     * Linear search over a freshly flattened list: returns the first experiment whose non-null id
     * equals the argument, or null. Experiments without an id never match.
     */
    public Experiment findExperiment(long id) {
        for (Experiment experiment : getExperiments()) {
            if (experiment.getId() != null && experiment.getId().longValue() == id) {
                return experiment;
            }
        }
        return null;
    }

    /** All experiments of this group and its nested groups. */
    public Iterable<Experiment> getExperiments() {
        // Builds a new list on every call, depth first, so a nested group's experiments appear
        // where the group sits among the children. Example: children [A, group(B, C), D] give A,
        // B, C, D.
        List<Experiment> experiments = new ArrayList<Experiment>();
        for (ExperimentNode child : this.children) {
            if (child instanceof Experiment) {
                experiments.add((Experiment) child);
            } else if (child instanceof EventRequest) {
                for (Experiment nested : ((EventRequest) child).getExperiments()) {
                    experiments.add(nested);
                }
            }
        }
        return experiments;
    }

    @Override
    public List<ExperimentConfig> getUriSources() {
        // Children's sources come first, in child order, followed by one trigger per rule. Nested
        // groups contribute through their own override, which recurses.
        List<ExperimentConfig> configs = new ArrayList<ExperimentConfig>();
        for (ExperimentNode child : this.children) {
            configs.addAll(child.getUriSources());
        }
        for (TriggerRule rule : this.triggerRules) {
            configs.add(rule.getTrigger());
        }
        return configs;
    }

    public static EventRequest fromJson(JSONObject json, ClientEnvironment env) throws JSONException {
        List<ExperimentNode> children = new ArrayList<ExperimentNode>();
        JSONArray array = json.optJSONArray("children");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject child = array.getJSONObject(i);
                // Only type group makes a nested group; any other type, or a missing one, is
                // parsed as an experiment.
                if ("group".equals(child.optString("type", null))) {
                    children.add(EventRequest.fromJson(child, env));
                } else {
                    children.add(Experiment.fromJson(child, env));
                }
            }
        }
        List<TriggerRule> rules = new ArrayList<TriggerRule>();
        array = json.optJSONArray("triggers");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws JSONException when an entry is not an object, which aborts
                // the whole parse.
                rules.add(TriggerRule.fromJson(array.getJSONObject(i), env));
            }
        }
        Map<String, Boolean> states = new HashMap<String, Boolean>();
        JSONObject flags = json.optJSONObject("flags");
        if (flags != null) {
            for (Iterator<String> keys = flags.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getBoolean accepts JSON booleans and the strings true and false; any other value
                // throws JSONException.
                states.put(key, Boolean.valueOf(flags.getBoolean(key)));
            }
        }
        // The constructor turns the null endpoint list into an empty one; readCommon then reads
        // the fields shared by all nodes.
        EventRequest request = new EventRequest(json.optString("name", null), 0, null,
                conditionsFromJson(json.optJSONArray("conditions"), env), children, rules, states);
        request.readCommon(json);
        return request;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The group tag is what the parent's fromJson checks to read this node back as a group
        // rather than an experiment.
        json.put("type", "group");
        writeCommon(json);
        json.put("name", this.name);
        json.put("conditions", conditionsToJson(this.conditions));
        JSONArray children = new JSONArray();
        for (ExperimentNode child : this.children) {
            children.put(child.toJson());
        }
        json.put("children", children);
        JSONArray rules = new JSONArray();
        for (TriggerRule rule : this.triggerRules) {
            rules.put(rule.toJson());
        }
        json.put("triggers", rules);
        // The flags map is written as a JSON object with the same keys and boolean values.
        json.put("flags", new JSONObject(this.variantStates));
        return json;
    }

    static List<Condition> conditionsFromJson(JSONArray array, ClientEnvironment env) throws JSONException {
        List<Condition> conditions = new ArrayList<Condition>();
        // A missing array yields an empty list, not null.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Errors from Condition.fromJson propagate unchanged; nothing here wraps or skips
                // them.
                conditions.add(Condition.fromJson(array.getJSONObject(i), env));
            }
        }
        return conditions;
    }

    static JSONArray conditionsToJson(List<Condition> conditions) {
        return Condition.toJsonArray(conditions);
    }
}
