package com.apptimize;

/**
 * Kinds of tracked events. SILENT and INTERNAL events are not counted as goals;
 * DETAILED and TAGGED events name their goal from their parameters.
 */
public enum EventType {
    DEFAULT(""),
    SILENT("silent."),
    INTERNAL("internal."),
    DETAILED("detailed."),
    TAGGED("tagged.");

    private final String v3Prefix;

    EventType(String v3Prefix) {
        this.v3Prefix = v3Prefix;
    }

    /** Prefix of the goal name under which the event is counted. */
    public String getV3Prefix() {
        return this.v3Prefix;
    }
}
