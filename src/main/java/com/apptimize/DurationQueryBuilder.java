package com.apptimize;

/**
 * The DurationQueryBuilder adds a duration to the common query parameters.
 *
 * @param <T> the implementing QueryBuilder subclass
 * @see QueryBuilder
 */
public abstract class DurationQueryBuilder<T extends DurationQueryBuilder<T>> extends QueryBuilder<T, DurationRequest> {

    private long duration;

    /**
     * @param duration the duration to set
     * @return this
     */
    public T setDuration(long duration) {
        this.duration = duration;
        return self();
    }

    @Override
    public DurationRequest build() {
        return new DurationRequest(this);
    }

    static long _access$1400(DurationQueryBuilder builder) {
        return builder.duration;
    }

}
