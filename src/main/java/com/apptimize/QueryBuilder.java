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

    private long sequenceNumber;
    private long eventTime;
    private long wallTime;
    private long uptime;
    private long bootTime;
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
     * @param sequenceNumber the sequence number to set
     * @return this
     */
    public T setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        return self();
    }

    /**
     * @param eventTime the event time to set
     * @return this
     */
    public T setEventTime(long eventTime) {
        this.eventTime = eventTime;
        return self();
    }

    /**
     * @param wallTime the wall-clock time to set
     * @return this
     */
    public T setWallTime(long wallTime) {
        this.wallTime = wallTime;
        return self();
    }

    /**
     * @param uptime the uptime to set
     * @return this
     */
    public T setUptime(long uptime) {
        this.uptime = uptime;
        return self();
    }

    /**
     * @param bootTime the boot time to set
     * @return this
     */
    public T setBootTime(long bootTime) {
        this.bootTime = bootTime;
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

    public long getWallTime() {
        return wallTime;
    }

    public long getUptime() {
        return uptime;
    }

    static long _access$000(QueryBuilder builder) {
        return builder.sequenceNumber;
    }

    static long _access$100(QueryBuilder builder) {
        return builder.eventTime;
    }

    static long _access$200(QueryBuilder builder) {
        return builder.wallTime;
    }

    static long _access$300(QueryBuilder builder) {
        return builder.uptime;
    }

    static long _access$400(QueryBuilder builder) {
        return builder.bootTime;
    }

    static Map _access$500(QueryBuilder builder) {
        return builder.params;
    }
}
