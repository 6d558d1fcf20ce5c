/*
 * Consumer that gathers experiment names into a set: for an EventRequest it recurses into the
 * children that pass both filters, and for any other node it adds a non-null name. Both filters
 * must be set through _access$602 and _access$702 before accept meets an EventRequest, since they
 * are dereferenced there; _access$800 returns the collected set.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Collects the names of the experiments that pass the id and context filters (nested groups included).
 */
class VersionCollector implements Consumer<ExperimentNode> {
    private final Set<String> names = new HashSet<String>();
    private ExperimentIdFilter idFilter;
    private ContextFilter contextFilter;

    VersionCollector() {
    }

    @Override
    public void accept(ExperimentNode node) {
        // Only children are filtered; the node passed in is taken as is.
        if (node instanceof EventRequest) {
            for (ExperimentNode child : ((EventRequest) node).getChildren()) {
                if (this.idFilter.test(child) && this.contextFilter.test(child)) {
                    accept(child);
                }
            }
            return;
        }
        if (node.getName() != null) {
            this.names.add(node.getName());
        }
    }

    static ExperimentIdFilter _access$602(VersionCollector collector, ExperimentIdFilter filter) {
        collector.idFilter = filter;
        return filter;
    }

    static ContextFilter _access$702(VersionCollector collector, ContextFilter filter) {
        collector.contextFilter = filter;
        return filter;
    }

    static Set<String> _access$800(VersionCollector collector) {
        return collector.names;
    }
}
