/*
 * Parses one cached experiment record into an entry holding its identifier, its Experiment and a
 * map from value name to ExperimentValue. Each value object goes through ValueParser.parse and
 * must come back as an ExperimentValue. The map is wrapped unmodifiable, and the public final
 * fields let callers such as ExperimentMapper.addEntry read the entry directly.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One record of the cached "experiments" object:
 * {"identifier": String, "experiment": {experiment JSON}, "values": {name: {value JSON}, ...}}.
 */
public class ExperimentEntry {
    public final String identifier;
    public final Experiment experiment;
    public final Map<String, ExperimentValue> values;

    private ExperimentEntry(String identifier, Experiment experiment, Map<String, ExperimentValue> values) {
        this.identifier = identifier;
        this.experiment = experiment;
        this.values = values;
    }

    public static ExperimentEntry fromJson(JSONObject json) throws JSONException {
        String identifier = json.getString("identifier");
        // The experiment is parsed with a null ClientEnvironment.
        Experiment experiment = Experiment.fromJson(json.getJSONObject("experiment"), null);
        Map<String, ExperimentValue> values = new HashMap<String, ExperimentValue>();
        JSONObject valuesJson = json.optJSONObject("values");
        // A missing "values" object yields an empty map, not an error.
        if (valuesJson != null) {
            for (Iterator<String> iter = valuesJson.keys(); iter.hasNext(); ) {
                String name = iter.next();
                try {
                    values.put(name, (ExperimentValue) ValueParser.parse(valuesJson.getJSONObject(name), null));
                } catch (ClassCastException e) {
                    throw new JSONException(e.getMessage());
                }
            }
        }
        return new ExperimentEntry(identifier, experiment, Collections.unmodifiableMap(values));
    }
}
