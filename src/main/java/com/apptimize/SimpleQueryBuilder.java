package com.apptimize;

/**
 * Concrete builder whose self type is itself.
 */
class SimpleQueryBuilder extends QueryBase<SimpleQueryBuilder> {

    private SimpleQueryBuilder() {
    }

    @Override
    protected SimpleQueryBuilder self() {
        return this;
    }

    SimpleQueryBuilder(AccessTag r) {
        this();
    }

}
