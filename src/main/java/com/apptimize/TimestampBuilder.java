/*
 * Fluent builder for a TimestampRequest. Each setter stores one long and returns self() so calls
 * chain on the concrete subclass. build passes the builder to the request constructor, which reads
 * the fields through the static accessors.
 */
package com.apptimize;

/**
 * Builder of an upload receipt ({@link TimestampRequest}).
 *
 * @param <T> the implementing builder
 */
public abstract class TimestampBuilder<T extends TimestampBuilder<T>> extends QueryBuilder<T, TimestampRequest> {

    /**
     * Fields that are never set stay 0.
     */
    private long serverTime;
    private long firstTime;
    private long lastTime;

    public T setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return self();
    }

    public T setFirstTime(long firstTime) {
        this.firstTime = firstTime;
        return self();
    }

    public T setLastTime(long lastTime) {
        this.lastTime = lastTime;
        return self();
    }

    @Override
    public TimestampRequest build() {
        return new TimestampRequest(this);
    }

    /**
     * These static accessors let TimestampRequest read the builder's private fields.
     */
    static long _access$2000(TimestampBuilder builder) {
        return builder.serverTime;
    }

    static long _access$2100(TimestampBuilder builder) {
        return builder.firstTime;
    }

    static long _access$2200(TimestampBuilder builder) {
        return builder.lastTime;
    }
}
