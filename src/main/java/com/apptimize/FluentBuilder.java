/*
 * Holds the name, event type and parameter map of an event record. Each setter stores its value
 * and returns self(), so calls chain on the concrete builder type. build hands this builder to
 * EventRequestBuilder, which reads the fields back through the static accessors.
 */
package com.apptimize;

import java.util.Map;

/**
 * Builder of a tracked event record ({@link EventRequestBuilder}).
 *
 * @param <T> the implementing builder
 */
public abstract class FluentBuilder<T extends FluentBuilder<T>> extends QueryBuilder<T, EventRequestBuilder> {

    private String name;
    private EventType kind;
    private Map<String, Object> params;

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setKind(EventType kind) {
        this.kind = kind;
        return self();
    }

    /**
     * The map is stored by reference, as given.
     */
    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    @Override
    public EventRequestBuilder build() {
        return new EventRequestBuilder(this);
    }

    static String _access$600(FluentBuilder builder) {
        return builder.name;
    }

    static EventType _access$700(FluentBuilder builder) {
        return builder.kind;
    }

    static Map _access$800(FluentBuilder builder) {
        return builder.params;
    }
}
