/*
 * Concrete builder whose self() returns this, which closes AbstractChainBuilder's generic
 * self-type.
 */
package com.apptimize;

public class ApiRequestChainBuilder extends AbstractChainBuilder<ApiRequestChainBuilder> {
    @Override
    public ApiRequestChainBuilder self() {
        return this;
    }
}
