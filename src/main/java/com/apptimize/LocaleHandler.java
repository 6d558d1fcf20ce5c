/*
 * Adds the name of each experiment node that passes the eligibility filter to an ApptimizeContext.
 * The filter is set only through the static accessor and must be set before accept is called.
 */
package com.apptimize;

import java.util.function.Consumer;

/**
 * Records the eligible experiments of a pass into an ApptimizeContext.
 */
class LocaleHandler implements Consumer<ExperimentNode> {
    private final ApptimizeContext context;
    private EligibilityFilter eligibilityFilter;

    LocaleHandler(ApptimizeContext context) {
        this.context = context;
    }

    @Override
    public void accept(ExperimentNode node) {
        if (this.eligibilityFilter.test(node)) {
            this.context.add(node.getName());
        }
    }

    static EligibilityFilter _access$1802(LocaleHandler handler, EligibilityFilter filter) {
        handler.eligibilityFilter = filter;
        return filter;
    }
}
