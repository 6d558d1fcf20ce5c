package com.apptimize;

/**
 * The scope asked for from getAttributesFor: the attributes that apply to the user now (CURRENT),
 * or those stamped on an event when it is recorded (EVENT).
 */
public enum AttributeScope {
    CURRENT,
    EVENT;

    public static AttributeScope current() {
        return CURRENT;
    }

    public static AttributeScope event() {
        return EVENT;
    }
}
