package com.apptimize;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Buffer of the latest SDK log lines kept for remote (dashboard) viewing.
 * Oldest lines are dropped once the buffer is full.
 */
final class LogSink {
    static final int CAPACITY = 500;

    private static final BoundedQueue<String> records = new BoundedQueue<String>(CAPACITY);

    private LogSink() {
    }

    static void record(String levelTag, String tag, String message, Throwable t) {
        StringBuilder line = new StringBuilder();
        line.append(System.currentTimeMillis()).append(' ')
            .append(levelTag).append('/').append(tag).append(": ").append(message);
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            line.append('\n').append(trace);
        }
        records.add(line.toString());
    }

    // hands the kept lines to the uploader and empties the buffer
    static java.util.List<String> drain() {
        return records.drain();
    }

    // puts back the lines of an upload that failed, ahead of the newer ones
    static void putBack(java.util.List<String> lines) {
        synchronized (records) {
            java.util.List<String> newer = records.drain();
            for (String line : lines) {
                records.add(line);
            }
            for (String line : newer) {
                records.add(line);
            }
        }
    }
}
