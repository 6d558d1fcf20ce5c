package com.apptimize;

import org.json.JSONException;

/**
 * Takes the raw value of one value type and collects the image URIs it refers to.
 */
interface ImageValueHandler<S, T> {
    Class<S> getType();

    T handle(S value) throws JSONException, FetchException;
}
