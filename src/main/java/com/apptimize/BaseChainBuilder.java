/*
 * Stores the event's name and parameter map, and build passes the builder itself to the
 * CustomEventBuilder constructor. The setters return self() so that calls chain on the concrete
 * builder type.
 */
package com.apptimize;

import java.util.Map;

/**
 * Builder of a custom event record ({@link CustomEventBuilder}).
 *
 * @param <T> the implementing builder
 */
public abstract class BaseChainBuilder<T extends BaseChainBuilder<T>> extends QueryBuilder<T, CustomEventBuilder> {

    private String name;
    private Map<String, Object> params;

    public T setName(String name) {
        this.name = name;
        return self();
    }

    /**
     * The map is kept by reference, not copied, until build reads it.
     */
    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    @Override
    public CustomEventBuilder build() {
        return new CustomEventBuilder(this);
    }

    /**
     * These static readers are how code outside this class reads the private name and params.
     */
    static String _access$900(BaseChainBuilder builder) {
        return builder.name;
    }

    static Map _access$1000(BaseChainBuilder builder) {
        return builder.params;
    }
}
