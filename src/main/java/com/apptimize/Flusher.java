package com.apptimize;

/**
 * Something that writes out what it has buffered.
 */
public interface Flusher {
    void flush();
}
