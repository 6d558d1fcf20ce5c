package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Visits the children of a config group: a node that passes every filter goes to the handler.
 * With a user key, an experiment is only handled if the user falls in its percentage.
 */
public class PipelineVisitor {
    private final String userKey;
    private final Consumer<ExperimentNode> handler;
    private final List<Predicate<ExperimentNode>> filters = new ArrayList<Predicate<ExperimentNode>>();

    public PipelineVisitor(String userKey, Consumer<ExperimentNode> handler) {
        this.userKey = userKey;
        this.handler = handler;
    }

    public PipelineVisitor addFilter(Predicate<ExperimentNode> filter) {
        this.filters.add(filter);
        return this;
    }

    public void visit(ExperimentNode node) {
        for (Predicate<ExperimentNode> filter : this.filters) {
            if (!filter.test(node)) {
                return;
            }
        }
        if (this.userKey != null && node instanceof Experiment && !inBucket((Experiment) node)) {
            return;
        }
        this.handler.accept(node);
    }

    private boolean inBucket(Experiment experiment) {
        int bucket = ((this.userKey + ":" + experiment.getId()).hashCode() & 0x7fffffff) % 100;
        return bucket < experiment.getPercent();
    }
}
