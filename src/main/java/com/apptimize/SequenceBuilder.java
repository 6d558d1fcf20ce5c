/*
 * Fluent builder base for SequenceRequest. setSequence and setLastSequence store two longs and
 * return self() for chaining, and build passes the builder to the SequenceRequest constructor,
 * which reads the private fields through the static _access$1800 and _access$1900 accessors.
 */
package com.apptimize;

/**
 * Builder of a clock-change record ({@link SequenceRequest}).
 *
 * @param <T> the implementing builder
 */
public abstract class SequenceBuilder<T extends SequenceBuilder<T>> extends QueryBuilder<T, SequenceRequest> {

    private long sequence;
    private long lastSequence;

    public T setSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    public T setLastSequence(long lastSequence) {
        this.lastSequence = lastSequence;
        return self();
    }

    @Override
    public SequenceRequest build() {
        return new SequenceRequest(this);
    }

    static long _access$1800(SequenceBuilder builder) {
        return builder.sequence;
    }

    static long _access$1900(SequenceBuilder builder) {
        return builder.lastSequence;
    }
}
