/*
 * Routes log calls to the remote LogSink and to android.util.Log. The public helpers only choose a
 * level plus two flags, remote and localOnly, and pass them to write, or to writeThrowable when a
 * Throwable is given. When DebugFlags.debugLogging is off, non-remote calls are dropped, remote
 * calls get a fixed tag in place of the caller's tag, and local output is filtered by minLevel.
 * When it is on, the caller's tag is kept and no level filter applies.
 */
package com.apptimize;

import com.apptimize.ApptimizeOptions.LogLevel;

public class ApptimizeLog {

    public static boolean enabled;

    public static boolean remoteEnabled;

    public static boolean allowRemote;

    public static boolean flipped;

    public static boolean flowFlag;

    /**
     * Decoded once when the class loads. write uses index 8 as its tag and 6, 7, 9, 10 and 11 as
     * level prefixes; writeThrowable uses index 4 as its tag and 0, 1, 2, 3 and 5 as prefixes.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Minimum log level to log to the local log.
     */
    private static LogLevel minLevel = LogLevel.VERBOSE;

    // Strings are stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        // Each char is XOR-ed with the mask chosen by its position mod 5, so index 7 uses the case
        // 2 mask. Running decode on its own output gives back the input, and the interned result
        // is shared with equal strings.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 16;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Only affects android.util.Log output while debug logging is off; LogSink records are made
     * before this filter. A null level would make write throw at the ordinal check once debug
     * logging is off.
     */
    public static void setLevel(LogLevel level) {
        ApptimizeLog.minLevel = level;
    }

    /**
     * Builds a plain Throwable chain that keeps each message and only the top stack frame. For
     * example, an exception with 20 frames caused by one with 5 becomes two Throwables with one
     * frame each, and the exception classes are lost.
     */
    private static Throwable copyThrowable(Throwable f) {
        if (f == null) {
            return null;
        }
        // Recurses down getCause first, so the copied chain has the same length and order as the
        // original; a null cause ends it.
        Throwable cloned = new Throwable(f.getMessage(), copyThrowable(f.getCause()));
        // An empty trace stays empty rather than indexing element 0 of a zero-length array.
        if (f.getStackTrace().length == 0) {
            cloned.setStackTrace(new StackTraceElement[0]);
        } else {
            cloned.setStackTrace(new StackTraceElement[]{f.getStackTrace()[0]});
        }
        return cloned;
    }

    /**
     * Plain variants pass remote=false, so write returns at once unless debug logging is on; when
     * it is on they go to both LogSink and android.util.Log.
     */
    public static void logDebug(String tag, String message) {
        write(LogLevel.DEBUG, false, false, tag, message);
    }

    public static void logDebug(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.DEBUG, false, false, tag, message, f);
    }

    public static void logError(String tag, String message) {
        write(LogLevel.ERROR, false, false, tag, message);
    }

    public static void logError(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.ERROR, false, false, tag, message, f);
    }

    public static void logInfo(String tag, String message) {
        write(LogLevel.INFO, false, false, tag, message);
    }

    public static void logInfo(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.INFO, false, false, tag, message, f);
    }

    public static void logWarning(String tag, String message) {
        write(LogLevel.WARNING, false, false, tag, message);
    }

    public static void logWarning(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.WARNING, false, false, tag, message, f);
    }

    /**
     * Remote variants still log with the fixed tag when debug logging is off, and they are
     * recorded in LogSink.
     */
    public static void logDebugRemote(String tag, String message) {
        write(LogLevel.DEBUG, true, false, tag, message);
    }

    public static void logErrorRemote(String tag, String message) {
        write(LogLevel.ERROR, true, false, tag, message);
    }

    public static void logErrorRemote(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.ERROR, true, false, tag, message, f);
    }

    public static void logInfoRemote(String tag, String message) {
        write(LogLevel.INFO, true, false, tag, message);
    }

    public static void logInfoRemote(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.INFO, true, false, tag, message, f);
    }

    public static void logVerboseRemote(String tag, String message) {
        write(LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void logWarningRemote(String tag, String message) {
        write(LogLevel.WARNING, true, false, tag, message);
    }

    public static void logWarningRemote(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.WARNING, true, false, tag, message, f);
    }

    /**
     * Local variants set localOnly, which skips LogSink; without debug logging they produce
     * nothing, because they are not remote.
     */
    public static void logDebugLocal(String tag, String message) {
        write(LogLevel.DEBUG, false, true, tag, message);
    }

    public static void logDebugLocal(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.DEBUG, false, true, tag, message, f);
    }

    public static void logErrorLocal(String tag, String message) {
        write(LogLevel.ERROR, false, true, tag, message);
    }

    public static void logErrorLocal(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.ERROR, false, true, tag, message, f);
    }

    public static void logInfoLocal(String tag, String message) {
        write(LogLevel.INFO, false, true, tag, message);
    }

    public static void logInfoLocal(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.INFO, false, true, tag, message, f);
    }

    public static void logWarningLocal(String tag, String message) {
        write(LogLevel.WARNING, false, true, tag, message);
    }

    public static void logWarningLocal(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.WARNING, false, true, tag, message, f);
    }

    /**
     * Remote plus local-only: output reaches android.util.Log even without debug logging, but
     * never LogSink.
     */
    public static void logDebugRemoteLocal(String tag, String message) {
        write(LogLevel.DEBUG, true, true, tag, message);
    }

    public static void logErrorRemoteLocal(String tag, String message) {
        write(LogLevel.ERROR, true, true, tag, message);
    }

    public static void logErrorRemoteLocal(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.ERROR, true, true, tag, message, f);
    }

    public static void logInfoRemoteLocal(String tag, String message) {
        write(LogLevel.INFO, true, true, tag, message);
    }

    public static void logVerboseRemoteLocal(String tag, String message) {
        write(LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void logWarningRemoteLocal(String tag, String message) {
        write(LogLevel.WARNING, true, true, tag, message);
    }

    public static void logWarningRemoteLocal(String tag, String message, Throwable f) {
        writeThrowable(LogLevel.WARNING, true, true, tag, message, f);
    }

    public static void logVerbose(String tag, String message) {
        write(LogLevel.VERBOSE, false, false, tag, message);
    }

    /**
     * These aliases and the short names below only forward to the methods above and add no
     * behaviour.
     */
    public static void logErrorThrowable(String tag, String message, Throwable f) {
        logError(tag, message, f);
    }

    public static void logErrorRemoteThrowable(String tag, String message, Throwable f) {
        logErrorRemote(tag, message, f);
    }

    public static void logWarningThrowable(String tag, String message, Throwable f) {
        logWarning(tag, message, f);
    }

    public static void error(String tag, String message) {
        logError(tag, message);
    }

    public static void error(String tag, String message, Throwable f) {
        logError(tag, message, f);
    }

    public static void warn(String tag, String message) {
        logWarning(tag, message);
    }

    public static void warn(String tag, String message, Throwable f) {
        logWarning(tag, message, f);
    }

    public static void info(String tag, String message) {
        logInfo(tag, message);
    }

    public static void info(String tag, String message, Throwable f) {
        logInfo(tag, message, f);
    }

    public static void debug(String tag, String message) {
        logDebug(tag, message);
    }

    public static void debug(String tag, String message, Throwable f) {
        logDebug(tag, message, f);
    }

    public static void verbose(String tag, String message) {
        logVerbose(tag, message);
    }

    public static void trace(String tag, String message) {
        logVerbose(tag, message);
    }

    /**
     * Routes to the remote error path, so unlike error it is still logged, under the fixed tag,
     * when debug logging is off.
     */
    public static void critical(String tag, String message) {
        logErrorRemote(tag, message);
    }

    /**
     * Picks the tag, records to LogSink unless localOnly, then applies the level filter before
     * writing to android.util.Log. The order means LogSink receives entries that minLevel would
     * hide locally.
     */
    private static void write(LogLevel level, boolean remote, boolean localOnly, String sensitiveTag,
                              String message) {
        String tag;
        // Debug logging keeps the caller's tag; otherwise only remote entries survive, under a
        // fixed tag, and everything else ends here before any output.
        if (DebugFlags.debugLogging) {
            tag = sensitiveTag;
        } else if (remote) {
            tag = strings[8];
        } else {
            return;
        }

        if (!localOnly) {
            LogSink.record(level.getTag(), tag, message, null);
        }
        // Skips levels whose ordinal is lower than minLevel's; with debug logging on, every level
        // passes.
        if (!DebugFlags.debugLogging && minLevel.ordinal() > level.ordinal()) {
            return;
        }
        // Each level gets its own prefix from strings; a level outside these five cases writes
        // nothing locally.
        switch (level) {
            case VERBOSE:
                android.util.Log.v(tag, strings[11] + message);
                break;
            case DEBUG:
                android.util.Log.d(tag, strings[6] + message);
                break;
            case INFO:
                android.util.Log.i(tag, strings[7] + message);
                break;
            case WARNING:
                android.util.Log.w(tag, strings[9] + message);
                break;
            case ERROR:
                android.util.Log.e(tag, strings[10] + message);
                break;
        }
    }

    /**
     * Same flow as write, with its own tag and prefixes, and the Throwable is passed to both
     * outputs.
     */
    private static void writeThrowable(LogLevel level, boolean remote, boolean localOnly, String sensitiveTag,
                                       String message, Throwable f) {
        String tag;
        if (DebugFlags.debugLogging) {
            tag = sensitiveTag;
        } else if (remote) {
            tag = strings[4];
        } else {
            return;
        }

        // The trim runs before LogSink.record, so both LogSink and android.util.Log get the
        // one-frame copy; it is skipped when debug logging is on.
        if (Hooks.trimsStackTraces() && !DebugFlags.debugLogging) {
            f = copyThrowable(f);
        }

        if (!localOnly) {
            LogSink.record(level.getTag(), tag, message, f);
        }
        if (!DebugFlags.debugLogging && minLevel.ordinal() > level.ordinal()) {
            return;
        }
        switch (level) {
            case VERBOSE:
                android.util.Log.v(tag, strings[3] + message, f);
                break;
            case DEBUG:
                android.util.Log.d(tag, strings[5] + message, f);
                break;
            case INFO:
                android.util.Log.i(tag, strings[2] + message, f);
                break;
            case WARNING:
                android.util.Log.w(tag, strings[1] + message, f);
                break;
            case ERROR:
                android.util.Log.e(tag, strings[0] + message, f);
                break;
        }
    }
}
