package com.apptimize;

/**
 * Builder of a flush marker ({@link FlushRequestBuilder}); it has only the common fields.
 *
 * @param <T> the implementing builder
 */
public abstract class QueryBase<T extends QueryBase<T>> extends QueryBuilder<T, FlushRequestBuilder> {

    @Override
    public FlushRequestBuilder build() {
        return new FlushRequestBuilder(this);
    }
}
