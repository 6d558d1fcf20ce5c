package com.apptimize;

/**
 * Visitor that feeds a VersionCollector.
 */
class CollectingVisitor extends PipelineVisitor {
    CollectingVisitor(VersionCollector collector) {
        super(null, collector);
    }
}
