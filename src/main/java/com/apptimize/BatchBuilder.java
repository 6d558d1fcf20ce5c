package com.apptimize;

/**
 * Builder of the overflow marker ({@link BatchRequest}).
 *
 * @param <T> the implementing builder
 */
public abstract class BatchBuilder<T extends BatchBuilder<T>> extends QueryBuilder<T, BatchRequest> {

    private int size;

    public T setSize(int size) {
        this.size = size;
        return self();
    }

    @Override
    public BatchRequest build() {
        return new BatchRequest(this);
    }

    static int _access$1200(BatchBuilder builder) {
        return builder.size;
    }
}
