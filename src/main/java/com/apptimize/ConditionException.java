package com.apptimize;

// Invalid condition or config data.
public class ConditionException extends Exception {

    public ConditionException(String message) {
        super(message);
    }
}
