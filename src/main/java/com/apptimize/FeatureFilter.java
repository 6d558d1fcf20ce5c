package com.apptimize;

import java.util.function.Predicate;

/**
 * Passes groups and the experiments that define default values.
 */
class FeatureFilter implements Predicate<ExperimentNode> {
    FeatureFilter() {
    }

    @Override
    public boolean test(ExperimentNode node) {
        return !(node instanceof Experiment) || ((Experiment) node).getDefaults().length() > 0;
    }
}
