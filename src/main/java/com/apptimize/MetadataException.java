/*
 * Checked exception with a message and cause, declared by MetadataUpdate.parse.
 */
package com.apptimize;

public class MetadataException extends Exception {

    public MetadataException(String message, Throwable cause) {
        super(message, cause);
    }
}
