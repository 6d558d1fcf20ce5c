package com.apptimize;

import java.util.List;

/**
 * Builder of a variant-list record ({@link EventsRequestBuilder}).
 *
 * @param <T> the implementing builder
 */
public abstract class PagingBase<T extends PagingBase<T>> extends QueryBuilder<T, EventsRequestBuilder> {

    private List<Variant> events;

    public T setEvents(List<Variant> events) {
        this.events = events;
        return self();
    }

    @Override
    public EventsRequestBuilder build() {
        return new EventsRequestBuilder(this);
    }

    static List _access$1100(PagingBase builder) {
        return builder.events;
    }
}
