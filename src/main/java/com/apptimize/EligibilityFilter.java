/*
 * Combines an instance check with optional sub-filters: a node passes only if it is an Experiment
 * and each context or id filter that has been set accepts it.
 */
package com.apptimize;

import java.util.function.Predicate;

/**
 * An experiment is eligible when it is not a group, its conditions match and it is not excluded by forced ids.
 */
class EligibilityFilter implements Predicate<ExperimentNode> {
    private NestedFilter nestedFilter;
    private ContextFilter contextFilter;
    private ExperimentIdFilter idFilter;

    EligibilityFilter() {
    }

    @Override
    public boolean test(ExperimentNode node) {
        // A sub-filter left null is skipped, so with none set every Experiment passes; groups
        // never pass, whatever their conditions.
        return node instanceof Experiment
                && (this.contextFilter == null || this.contextFilter.test(node))
                && (this.idFilter == null || this.idFilter.test(node));
    }

    /**
     * Static setters for the three filter fields; each stores its argument and returns it.
     */
    static NestedFilter _access$1102(EligibilityFilter filter, NestedFilter nestedFilter) {
        filter.nestedFilter = nestedFilter;
        return nestedFilter;
    }

    static ContextFilter _access$1202(EligibilityFilter filter, ContextFilter contextFilter) {
        filter.contextFilter = contextFilter;
        return contextFilter;
    }

    static ExperimentIdFilter _access$1302(EligibilityFilter filter, ExperimentIdFilter idFilter) {
        filter.idFilter = idFilter;
        return idFilter;
    }
}
