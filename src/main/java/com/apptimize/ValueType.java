package com.apptimize;

// The kind of value a Condition holds, derived from its Operator.
public enum ValueType {
    SCALAR,
    VALUES,
    SET,
    MAP,
    CONDITIONS,
    SINGLE,
    UNKNOWN
}
