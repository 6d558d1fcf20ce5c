package com.apptimize;

/**
 * Concrete builder that returns itself for chaining.
 */
class ChainedBuilder extends FluentBuilder<ChainedBuilder> {

    ChainedBuilder() {
    }

    @Override
    protected ChainedBuilder self() {
        return this;
    }

}
