package com.apptimize;

/**
 * The kinds of targeting attributes: set by the app (CUSTOM), defaults set by the app (DEFAULT),
 * read from the device environment (ENVIRONMENT) and set by the SDK itself (GLOBAL).
 */
public enum AttributeKind {
    CUSTOM,
    DEFAULT,
    ENVIRONMENT,
    GLOBAL
}
