/*
 * Checked exception that carries only a message string.
 */
package com.apptimize;

public class BaseMessage extends Exception {

    public BaseMessage(String message) {
        super(message);
    }
}
