/*
 * Consumer that, for each Experiment node, logs at debug level the results of the context,
 * forced-id and eligibility filters. It then passes every node, experiment or not, to the next
 * consumer. The three filters are set after construction through the static _access$ setters, and
 * all three must be set before an Experiment reaches accept.
 */
package com.apptimize;

import java.util.function.Consumer;

/**
 * Logs how each visited experiment fares against the filters, then passes it on.
 */
class PreviewHandler implements Consumer<ExperimentNode> {
    static final String logTag = PreviewHandler.class.getSimpleName();
    private final Consumer<ExperimentNode> next;
    private ContextFilter contextFilter;
    private ExperimentIdFilter idFilter;
    private EligibilityFilter eligibilityFilter;

    PreviewHandler(Consumer<ExperimentNode> next) {
        this.next = next;
    }

    @Override
    public void accept(ExperimentNode node) {
        if (node instanceof Experiment) {
            ApptimizeLog.logDebug(logTag, "experiment " + ((Experiment) node).getId()
                    + " conditions=" + this.contextFilter.test(node)
                    + " forced=" + this.idFilter.test(node)
                    + " eligible=" + this.eligibilityFilter.test(node));
        }
        // A null next means nodes are only logged and go no further.
        if (this.next != null) {
            this.next.accept(node);
        }
    }

    /**
     * Like the other two setters, this returns the filter it stored, as a Java assignment
     * expression would.
     */
    static ContextFilter _access$1502(PreviewHandler handler, ContextFilter filter) {
        handler.contextFilter = filter;
        return filter;
    }

    static ExperimentIdFilter _access$1602(PreviewHandler handler, ExperimentIdFilter filter) {
        handler.idFilter = filter;
        return filter;
    }

    static EligibilityFilter _access$1702(PreviewHandler handler, EligibilityFilter filter) {
        handler.eligibilityFilter = filter;
        return filter;
    }
}
