/*
 * Concrete chain builder for custom events; self() returns this, so chained calls keep this type.
 */
package com.apptimize;

class CustomEventChainBuilder extends BaseChainBuilder<CustomEventChainBuilder> {
    @Override
    protected CustomEventChainBuilder self() {
        return this;
    }

    CustomEventChainBuilder() {

    }
}
