/*
 * Consumes experiment nodes one at a time. For each eligible node that has a variant, it writes
 * into collections the caller owns: the enabled ids, the variant chosen per experiment, the
 * variable values, which experiment set each variable, and the trigger configs. Both filters must
 * be set through the two static accessors before the first accept, because accept calls them
 * without a null check.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Terminal stage of the evaluation: fills the snapshot maps from the eligible experiments.
 */
class ConfigBuilder implements Consumer<ExperimentNode> {
    static final String logTag = ConfigBuilder.class.getSimpleName();
    private final Map<Long, VariantChange> previousVariants;
    private final Map<Long, VariantChange> experiments;
    private final Set<Long> enabledIds;
    private final Map<String, ExperimentValue> variableValues;
    private final Map<String, Long> featureIds;
    private final List<ExperimentConfig> triggers;
    private final ClientEnvironment settings;
    private TriggerFilter triggerFilter;
    private EligibilityFilter eligibilityFilter;

    ConfigBuilder(Map<Long, VariantChange> previousVariants,
                  Map<Long, VariantChange> experiments,
                  Set<Long> enabledIds,
                  Map<String, ExperimentValue> variableValues,
                  Map<String, Long> featureIds,
                  List<ExperimentConfig> triggers,
                  ClientEnvironment settings) {
        this.previousVariants = previousVariants;
        this.experiments = experiments;
        this.enabledIds = enabledIds;
        this.variableValues = variableValues;
        this.featureIds = featureIds;
        this.triggers = triggers;
        this.settings = settings;
    }

    @Override
    public void accept(ExperimentNode node) {
        // An ineligible node adds nothing; an eligible one is then cast to Experiment.
        if (!this.eligibilityFilter.test(node)) {
            return;
        }
        Experiment experiment = (Experiment) node;
        VariantEntry variant = experiment.getVariant();
        // An eligible experiment with no variant is skipped completely and is not added to
        // enabledIds.
        if (variant == null) {
            return;
        }
        Long id = experiment.getId();
        this.enabledIds.add(id);
        VariantChange previous = this.previousVariants.get(id);
        // The previous VariantChange object is kept when the variant is unchanged. For example, a
        // previous entry for experiment 7 with variant 3 and a current variant 3 reuse the old
        // object, while variant 4 stores a new VariantChange(7, 4).
        if (previous != null && previous.getVariantId() == variant.getVariantId()) {
            this.experiments.put(id, previous);
        } else {
            this.experiments.put(id, new VariantChange(id.longValue(), variant.getVariantId()));
        }
        JSONObject values = variant.getValues();
        // Keys are shared across experiments, so a later node overwrites an earlier node's value
        // and owner for the same variable key.
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                this.variableValues.put(key, (ExperimentValue) ValueParser.parse(values.getJSONObject(key), this.settings));
                this.featureIds.put(key, id);
            } catch (JSONException e) {
                ApptimizeLog.logWarning(logTag, "bad value " + key + " in experiment " + id, e);
            }
        }
        if (this.triggerFilter.test(node)) {
            // Configs are appended without removing duplicates, and only for nodes that pass the
            // trigger filter.
            this.triggers.addAll(variant.getConfigs());
        }
    }

    /**
     * Sets the trigger filter and returns it, so the assignment can be used as an expression.
     */
    static TriggerFilter _access$1902(ConfigBuilder builder, TriggerFilter filter) {
        builder.triggerFilter = filter;
        return filter;
    }

    static EligibilityFilter _access$2002(ConfigBuilder builder, EligibilityFilter filter) {
        builder.eligibilityFilter = filter;
        return filter;
    }
}
