/*
 * A pipeline visitor whose handler is the given FeatureBuilder. addFilter returns this type so
 * that calls can chain.
 */
package com.apptimize;

import java.util.function.Predicate;

/**
 * Visitor that feeds a FeatureBuilder.
 */
class FeatureVisitor extends PipelineVisitor {
    FeatureVisitor(FeatureBuilder builder) {
        super(null, builder);
    }

    @Override
    public FeatureVisitor addFilter(Predicate<ExperimentNode> filter) {
        super.addFilter(filter);
        return this;
    }
}
