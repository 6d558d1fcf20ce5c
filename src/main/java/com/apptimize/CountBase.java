package com.apptimize;

/**
 * Base of the concrete overflow-marker builder.
 *
 * @param <T> the implementing builder
 */
public abstract class CountBase<T extends CountBase<T>> extends BatchBuilder<T> {
}
