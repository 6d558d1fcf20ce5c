/*
 * Passes each node to the first consumer and then to the second. If the first throws, the second
 * is not reached for that node.
 */
package com.apptimize;

import java.util.function.Consumer;

/**
 * Runs two handler stages in order.
 */
class HandlerChain implements Consumer<ExperimentNode> {
    private final Consumer<ExperimentNode> first;
    private final Consumer<ExperimentNode> second;

    HandlerChain(Consumer<ExperimentNode> first, Consumer<ExperimentNode> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void accept(ExperimentNode node) {
        this.first.accept(node);
        this.second.accept(node);
    }
}
