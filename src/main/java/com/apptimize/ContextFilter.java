/*
 * Keeps a config node only when every condition it carries matches the evaluation context. Only
 * Experiment and EventRequest nodes carry conditions, so any other node passes, and so does one
 * whose list is null.
 */
package com.apptimize;

import java.util.List;
import java.util.function.Predicate;

/**
 * Passes nodes whose conditions all match the context.
 */
class ContextFilter implements Predicate<ExperimentNode> {
    private final EvalContext context;

    ContextFilter(EvalContext context) {
        this.context = context;
    }

    @Override
    public boolean test(ExperimentNode node) {
        List<Condition> conditions = null;
        if (node instanceof Experiment) {
            conditions = ((Experiment) node).getConditions();
        } else if (node instanceof EventRequest) {
            conditions = ((EventRequest) node).getConditions();
        }
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            // A null result counts as no match, so a condition that cannot be decided excludes the
            // node.
            Boolean matches = condition.matches(this.context);
            if (matches == null || !matches.booleanValue()) {
                return false;
            }
        }
        return true;
    }
}
