package com.apptimize;

/**
 * Concrete builder whose self type is itself.
 */
class SimpleCountBuilder extends CountBase<SimpleCountBuilder> {

    private SimpleCountBuilder() {
    }

    @Override
    protected SimpleCountBuilder self() {
        return this;
    }

    SimpleCountBuilder(AccessTag r) {
        this();
    }

}
