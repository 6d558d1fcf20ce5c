package com.apptimize;

/**
 * An event of a view state, dispatched when the view enters ("start") or leaves ("end") the window.
 */
public class StateEvent {
    /** The view was attached to its window */
    public static final String START = "start";
    /** The view was detached from its window */
    public static final String END = "end";

    private final String type;
    private final Object payload;

    public StateEvent(final String type, final Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public String getType() {
        return this.type;
    }

    public Object getPayload() {
        return this.payload;
    }
}
