/*
 * Narrows experiment nodes to a forced id set. With a null or empty set, or with any node that is
 * not an Experiment, it passes the node; otherwise an Experiment passes only if its id is in the
 * set.
 */
package com.apptimize;

import java.util.Set;
import java.util.function.Predicate;

/**
 * When ids are forced, passes only those experiments.
 */
class ExperimentIdFilter implements Predicate<ExperimentNode> {
    private final Set<Long> ids;

    ExperimentIdFilter(Set<Long> ids) {
        this.ids = ids;
    }

    @Override
    public boolean test(ExperimentNode node) {
        if (this.ids == null || this.ids.isEmpty() || !(node instanceof Experiment)) {
            return true;
        }
        return this.ids.contains(((Experiment) node).getId());
    }
}
