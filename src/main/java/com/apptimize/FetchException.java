package com.apptimize;

/**
 * Thrown when a value does not hold a usable image URI.
 */
public class FetchException extends Exception {
    public FetchException(Throwable cause) {
        super(cause);
    }
}
