package com.apptimize;

/**
 * Diagnostic codes sent to the environment's reporter (error/usage diagnostics, not user events).
 */
public enum DiagnosticCode {
    SYNC,
    EMPTY_BODY,
    LOCAL_STATE,
    ERROR,
    DETECTED,
    VARIABLE_MISMATCH,
    UNRECOGNIZED_CERTIFICATE,
    HARDWARE_ID_READ_FAILED
}
