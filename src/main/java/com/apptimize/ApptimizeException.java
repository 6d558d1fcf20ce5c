/*
 * Checked exception that carries only a message; Apptimize.setup declares it for properties it
 * refuses.
 */
package com.apptimize;

public class ApptimizeException extends Exception {
    public ApptimizeException(String message) {
        super(message);
    }
}
