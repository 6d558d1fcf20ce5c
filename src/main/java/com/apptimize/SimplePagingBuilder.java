package com.apptimize;

/**
 * Concrete builder whose self type is itself.
 */
class SimplePagingBuilder extends PagingBase<SimplePagingBuilder> {

    private SimplePagingBuilder() {
    }

    @Override
    protected SimplePagingBuilder self() {
        return this;
    }

    SimplePagingBuilder(AccessTag r) {
        this();
    }

}
