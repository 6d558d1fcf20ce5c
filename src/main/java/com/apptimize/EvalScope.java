package com.apptimize;

// Where an evaluation context comes from.
public enum EvalScope {
    SDK,
    REALTIME
}
