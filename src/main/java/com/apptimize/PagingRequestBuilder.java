/*
 * Concrete PagingBuilder whose self() returns this, so inherited chained calls keep this type.
 */
package com.apptimize;

class PagingRequestBuilder extends PagingBuilder<PagingRequestBuilder> {
    @Override
    protected PagingRequestBuilder self() {
        return this;
    }

    PagingRequestBuilder() {

    }
}
