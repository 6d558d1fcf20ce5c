/*
 * Walks experiment nodes and, for each experiment it reaches, parses every entry of the
 * experiment's defaults object into a FallbackValue in the shared feature map, recording that
 * experiment's id under the same key. A group (EventRequest) is expanded by recursing into those
 * children that pass both the context filter and the feature filter. Any other node type is
 * ignored. The two filters are set only through the static accessor methods, so both must be
 * assigned before accept meets a group. A later experiment replaces an earlier one's entry for the
 * same key.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the default (fallback) values of the experiments whose conditions match, nested groups included.
 */
class FeatureBuilder implements Consumer<ExperimentNode> {
    static final String logTag = FeatureBuilder.class.getSimpleName();
    /**
     * Both maps are owned by the caller and filled in place. Each key gets its value and its id
     * from the same experiment, because both puts happen only after a successful parse.
     */
    private final Map<String, ExperimentValue> featureMap;
    private final Map<String, Long> featureIds;
    private final List<ExperimentConfig> triggers;
    private final ClientEnvironment environment;
    private FeatureFilter featureFilter;
    private ContextFilter contextFilter;

    FeatureBuilder(Map<String, ExperimentValue> featureMap,
                   Map<String, Long> featureIds,
                   List<ExperimentConfig> triggers,
                   ClientEnvironment environment) {
        this.featureMap = featureMap;
        this.featureIds = featureIds;
        this.triggers = triggers;
        this.environment = environment;
    }

    @Override
    public void accept(ExperimentNode node) {
        if (node instanceof EventRequest) {
            for (ExperimentNode child : ((EventRequest) node).getChildren()) {
                if (this.contextFilter.test(child) && this.featureFilter.test(child)) {
                    accept(child);
                }
            }
            return;
        }
        if (!(node instanceof Experiment)) {
            return;
        }
        Experiment experiment = (Experiment) node;
        JSONObject defaults = experiment.getDefaults();
        for (Iterator<String> keys = defaults.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                // getJSONObject throws JSONException when the entry is not an object, and a parse
                // failure surfaces the same way. That key is then skipped with a warning, and the
                // remaining keys are still processed.
                ExperimentValue value = (ExperimentValue) ValueParser.parse(defaults.getJSONObject(key), this.environment);
                this.featureMap.put(key, new FallbackValue(value));
                this.featureIds.put(key, experiment.getId());
            } catch (JSONException e) {
                ApptimizeLog.logWarning(logTag, "bad default " + key + " in experiment " + experiment.getId(), e);
            }
        }
    }

    static FeatureFilter _access$2102(FeatureBuilder builder, FeatureFilter filter) {
        builder.featureFilter = filter;
        return filter;
    }

    static ContextFilter _access$2202(FeatureBuilder builder, ContextFilter filter) {
        builder.contextFilter = filter;
        return filter;
    }
}
