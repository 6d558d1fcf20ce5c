package com.apptimize;

import java.util.function.Predicate;

/**
 * Passes groups and the experiments that have an allocated variant to apply.
 */
class TriggerFilter implements Predicate<ExperimentNode> {
    TriggerFilter() {
    }

    @Override
    public boolean test(ExperimentNode node) {
        return !(node instanceof Experiment) || ((Experiment) node).getVariant() != null;
    }
}
