package com.apptimize;

import java.util.Set;

/**
 * The PagingBuilder adds a page index and a set of keys to the common query parameters.
 *
 * @param <T> the implementing QueryBuilder subclass
 * @see QueryBuilder
 */
public abstract class PagingBuilder<T extends PagingBuilder<T>> extends QueryBuilder<T, PagingRequest> {

    private int page;
    private Set<Long> keys;

    /**
     * Sets the page index for paging.
     *
     * @param page the page index to set
     * @return this
     */
    public T setPage(int page) {
        this.page = page;
        return self();
    }

    /**
     * @param keys the keys to set
     * @return this
     */
    public T setKeys(Set<Long> keys) {
        this.keys = keys;
        return self();
    }

    @Override
    public PagingRequest build() {
        return new PagingRequest(this);
    }

    static int _access$1600(PagingBuilder builder) {
        return builder.page;
    }

    static Set _access$1700(PagingBuilder builder) {
        return builder.keys;
    }

}
