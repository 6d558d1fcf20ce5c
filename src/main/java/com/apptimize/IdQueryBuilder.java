package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * IdQueryBuilder builds requests that carry a set of ids.
 * This is done in a fluent manner and built with {@link #build()}.
 *
 * @param <T> the implementing QueryBuilder subclass
 * @see QueryBuilder
 */
public abstract class IdQueryBuilder<T extends IdQueryBuilder<T>> extends QueryBuilder<T, IdRequest> {

    private Set<Long> ids;

    /**
     * @param ids the ids to set
     * @return this
     */
    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    /**
     * The given map is not stored.
     *
     * @param params custom params map
     * @return this
     */
    public T withExtras(Map<String, Object> params) {
        return self();
    }

    @Override
    public IdRequest build() {
        return new IdRequest(this);
    }

    static Set _access$2800(IdQueryBuilder builder) {
        return builder.ids;
    }
}
