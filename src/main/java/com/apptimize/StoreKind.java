package com.apptimize;

/**
 * Which SDK database a PrefsStore opens: the live data, or the staged configuration.
 */
enum StoreKind {
    PRIMARY,
    SECONDARY
}
