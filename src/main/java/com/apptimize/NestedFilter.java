package com.apptimize;

import java.util.function.Predicate;

/**
 * Descends into nested groups: their children are visited by the pipeline, the group itself is not handled.
 */
class NestedFilter implements Predicate<ExperimentNode> {
    private PipelineVisitor visitor;

    NestedFilter() {
    }

    @Override
    public boolean test(ExperimentNode node) {
        if (node instanceof EventRequest) {
            if (this.visitor != null) {
                ((EventRequest) node).accept(this.visitor);
            }
            return false;
        }
        return true;
    }

    static PipelineVisitor _access$1402(NestedFilter filter, PipelineVisitor visitor) {
        filter.visitor = visitor;
        return visitor;
    }
}
