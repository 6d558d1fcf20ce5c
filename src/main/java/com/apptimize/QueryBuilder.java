package com.apptimize;

import java.io.Serializable;
import java.util.Map;

/**
 * The QueryBuilder is a base for self-typed fluent builders which hold common query parameters
 * and build a {@link BaseRequest} with {@link #build()}.
 *
 * @param <T> the implementing QueryBuilder subclass
 * @param <E> the request type built by the subclass
 * @see BaseRequest
 */
public abstract class QueryBuilder<T extends QueryBuilder<T, E>, E extends BaseRequest> implements Serializable {

    private static final long serialVersionUID = 0L;

    private long offset;
    private long limit;
    private long count;
    private long depth;
    private long flags;
    private Map<String, Object> params;

    protected QueryBuilder() {
    }

    /**
     * Returns the subclass instance, so that setters keep a fluent API.
     *
     * @return this
     */
    protected abstract T self();

    /**
     * @param offset the offset to set
     * @return this
     */
    public T setOffset(long offset) {
        this.offset = offset;
        return self();
    }

    /**
     * @param limit the results limit to set
     * @return this
     */
    public T setLimit(long limit) {
        this.limit = limit;
        return self();
    }

    /**
     * @param count the count to set
     * @return this
     */
    public T setCount(long count) {
        this.count = count;
        return self();
    }

    /**
     * @param depth the depth to set
     * @return this
     */
    public T setDepth(long depth) {
        this.depth = depth;
        return self();
    }

    /**
     * @param flags the flags to use
     * @return this
     */
    public T setFlags(long flags) {
        this.flags = flags;
        return self();
    }

    /**
     * @param params a map of params used by the respective query
     * @return this
     */
    public T setClockStamp(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    /**
     * Builds the BaseRequest for a sub-class of this builder.
     *
     * @return the constructed request
     */
    public abstract E build();

    public long getCount() {
        return count;
    }

    public long getDepth() {
        return depth;
    }

    static long _access$000(QueryBuilder builder) {
        return builder.offset;
    }

    static long _access$100(QueryBuilder builder) {
        return builder.limit;
    }

    static long _access$200(QueryBuilder builder) {
        return builder.count;
    }

    static long _access$300(QueryBuilder builder) {
        return builder.depth;
    }

    static long _access$400(QueryBuilder builder) {
        return builder.flags;
    }

    static Map _access$500(QueryBuilder builder) {
        return builder.params;
    }
}
