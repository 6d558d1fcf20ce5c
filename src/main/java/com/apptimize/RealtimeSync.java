package com.apptimize;

/**
 * Global signal that the live command channel is paired and ready.
 */
class RealtimeSync {
    private static volatile boolean ready = false;

    static void notifyReady() {
        ready = true;
        ApptimizeLog.logDebugLocal(RealtimeSync.class.getSimpleName(), "Realtime channel ready");
    }
}
