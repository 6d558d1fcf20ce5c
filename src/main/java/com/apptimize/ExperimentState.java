/*
 * Holds one evaluation result: the root node, active and inactive values by name, experiment ids
 * by value name, enabled ids, names and visual-change configs. The constructor wraps each
 * collection in an unmodifiable view, so readers cannot change anything through the getters. These
 * views still reflect the collections that were passed in, so later changes a caller makes to
 * those would show through.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An immutable snapshot of the evaluated config.
 */
public class ExperimentState {
    private final RootNode rootNode;
    private final Map<String, ExperimentValue> activeValues;
    private final Map<String, ExperimentValue> inactiveValues;
    private final Map<String, Long> idsByName;
    private final Set<Long> enabledIds;
    private final Set<String> names;
    private final List<ExperimentConfig> configs;

    public ExperimentState(RootNode rootNode,
                           Map<String, ExperimentValue> activeValues,
                           Map<String, ExperimentValue> inactiveValues,
                           Map<String, Long> idsByName,
                           Set<Long> enabledIds,
                           Set<String> names,
                           List<ExperimentConfig> configs) {
        this.rootNode = rootNode;
        // Null collections are not accepted, because Collections.unmodifiableMap and its siblings
        // throw NullPointerException on null.
        this.activeValues = Collections.unmodifiableMap(activeValues);
        this.inactiveValues = Collections.unmodifiableMap(inactiveValues);
        this.idsByName = Collections.unmodifiableMap(idsByName);
        this.enabledIds = Collections.unmodifiableSet(enabledIds);
        this.names = Collections.unmodifiableSet(names);
        this.configs = Collections.unmodifiableList(configs);
    }

    public RootNode getRootNode() {
        return this.rootNode;
    }

    public Map<String, ExperimentValue> getActiveValues() {
        return this.activeValues;
    }

    public Map<String, ExperimentValue> getInactiveValues() {
        return this.inactiveValues;
    }

    public Map<String, Long> getIdsByName() {
        return this.idsByName;
    }

    public Set<Long> getEnabledIds() {
        return this.enabledIds;
    }

    /** Ids of the config's experiments that are not enabled. */
    public Set<Long> getDisabledIds() {
        // Computed on each call rather than stored: it collects every Experiment under an
        // EventRequest root whose id is missing from enabledIds. For example, experiments 1, 2 and
        // 3 with enabled {2} give {1, 3}. A null root node, or a root that is not an EventRequest,
        // gives an empty set.
        Set<Long> disabled = new HashSet<Long>();
        if (this.rootNode != null && this.rootNode.getRequest() instanceof EventRequest) {
            for (Experiment experiment : ((EventRequest) this.rootNode.getRequest()).getExperiments()) {
                if (!this.enabledIds.contains(experiment.getId())) {
                    disabled.add(experiment.getId());
                }
            }
        }
        return disabled;
    }

    public List<ExperimentConfig> getConfigs() {
        return this.configs;
    }
}
