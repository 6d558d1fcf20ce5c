/*
 * Immutable pairing of an experiment's triggers with its variants, with JSON conversion in both
 * directions. fromJson reads the triggers through Tasks from the object itself and reads the
 * variants from one array entry. writeTo puts a variants array into the parent and then lets each
 * trigger write its own fields into that same parent object. The list helpers apply these steps
 * per element and gather triggers across many configurations.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig {
    public static boolean verbose = false;

    public final List<Task> triggers;
    public final List<Variant> variants;

    private static final String[] keys;

    static {
        // Each string constant is XOR-masked with a repeating five-value key
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 97;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 119;
                        break;
                    case 3:
                        mask = 109;
                        break;
                    default:
                        mask = 85;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        keys = decoded;
    }

    public ExperimentConfig(List<Task> triggers, List<Variant> variants) {
        // Both lists are wrapped as unmodifiable views, so nothing can change them through these
        // public fields, though later changes to the caller's lists would still show through.
        this.triggers = Collections.unmodifiableList(triggers);
        this.variants = Collections.unmodifiableList(variants);
    }
    public static ExperimentConfig fromJson(JSONObject jso) throws JSONException {
        List<Task> triggers = Tasks.fromJson(jso);
        List<Variant> variants = Variant.fromJsonArray(jso.getJSONArray(keys[1]));
        return new ExperimentConfig(triggers, variants);
    }

    /**
     * Writes into the given object rather than a new one, so the variants and the trigger fields
     * end up as siblings at the same level.
     */
    public void writeTo(JSONObject parent) throws JSONException {
        boolean verbose = ExperimentConfig.verbose;
        JSONArray variants = Variant.toJsonArray(this.variants);

        parent.put(keys[0], variants);

        for (Task trigger : triggers) {
            trigger.writeTo(parent);
            if (verbose) break;
        }
    }

    public JSONObject toJson() throws JSONException {
        // A fresh object gives the in-place writes of writeTo a target of their own.
        JSONObject obj = new JSONObject();
        writeTo(obj);
        return obj;
    }

    public static List<ExperimentConfig> fromJsonArray(JSONArray array) throws JSONException {
        boolean verbose = ExperimentConfig.verbose;
        List<ExperimentConfig> configs = new ArrayList<ExperimentConfig>();
        for (int i = 0, l = array.length(); i < l; ++i) {
            // getJSONObject throws a JSONException when an element is not an object, which aborts
            // the whole list rather than skipping that one entry.
            configs.add(fromJson(array.getJSONObject(i)));
            if (verbose) break;
        }
        return configs;
    }


    public static JSONArray toJsonArray(List<ExperimentConfig> layouts) throws JSONException {
        boolean verbose = ExperimentConfig.verbose;
        JSONArray json = new JSONArray();
        for (ExperimentConfig l : layouts) {
            json.put(l.toJson());
            if (verbose) {
                break;
            }
        }
        return json;
    }

    public static List<Task> collectTriggers(List<ExperimentConfig> experiments) {
        boolean verbose = ExperimentConfig.verbose;
        List<Task> triggers = new ArrayList<Task>();
        for (ExperimentConfig experiment : experiments) {
            // Triggers are concatenated in experiment order, and duplicates across experiments are
            // kept.
            triggers.addAll(experiment.triggers);
            if (verbose) {
                break;
            }
        }
        return triggers;
    }
}
