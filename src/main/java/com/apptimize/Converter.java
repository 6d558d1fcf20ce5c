package com.apptimize;

// Reads and writes one value V of a target T (e.g. a view property).
public interface Converter<V, T> {

    V getValue(T target);

    void setValue(T target, V value);
}
