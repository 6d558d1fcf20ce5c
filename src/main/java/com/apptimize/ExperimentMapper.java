package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentMapper {

    /**
     * Variable name -> default value, from the experiments of the root group that have a valid name
     * (Experiment.getDefaults(): variable key -> value JSON).
     */
    public static Map<String, ExperimentValue> buildVariableMap(RootNode rootNode, Set<String> validNames) throws JSONException {
        Map<String, ExperimentValue> variables = new HashMap<String, ExperimentValue>();
        ExperimentNode root = rootNode.getRequest();
        if (!(root instanceof EventRequest)) {
            return variables;
        }
        for (ExperimentNode child : ((EventRequest) root).getChildren()) {
            if (!(child instanceof Experiment) || !validNames.contains(child.getName())) {
                continue;
            }
            JSONObject defaults = ((Experiment) child).getDefaults();
            for (Iterator<String> iter = defaults.keys(); iter.hasNext(); ) {
                String name = iter.next();
                try {
                    variables.put(name, (ExperimentValue) ValueParser.parse(defaults.getJSONObject(name), null));
                } catch (ClassCastException e) {
                    throw new JSONException(e.getMessage());
                }
            }
        }
        return variables;
    }

    // Adds the entry's values by name, and maps each of those names to the entry's experiment id.
    public static void addEntry(ExperimentEntry entry, Map<String, ExperimentValue> valueMap, Map<String, Long> experimentMap) {
        for (Map.Entry<String, ExperimentValue> value : entry.values.entrySet()) {
            valueMap.put(value.getKey(), value.getValue());
            experimentMap.put(value.getKey(), entry.experiment.getId());
        }
    }
}
