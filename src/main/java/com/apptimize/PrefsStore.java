/*
 * Opens one SQLite database through DatabaseHelper: apptimize.db for the PRIMARY kind and
 * apptimize_staged.db for any other kind. read() and getSession() return that same helper. As its
 * own Flusher, flush() blocks the caller until an empty task submitted to the shared executor has
 * run.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

/**
 * One of the SDK's SQLite databases (see StoreKind). read() and getSession() hand out its
 * DatabaseHelper; getHandler() waits for the store's queued background work.
 */
class PrefsStore implements Flusher {
    static final String TAG = PrefsStore.class.getSimpleName();

    private final DatabaseHelper helper;
    private final ExecutorService executor;

    PrefsStore(Context context, StoreKind kind, ExecutorService executor) {
        String name = kind == StoreKind.PRIMARY ? "apptimize.db" : "apptimize_staged.db";
        this.helper = new DatabaseHelper(context, name);
        this.executor = executor;
    }

    DatabaseHelper read() {
        return helper;
    }

    DatabaseHelper getSession() {
        return helper;
    }

    Flusher getHandler() {
        return this;
    }

    @Override
    public void flush() {
        try {
            executor.submit(new Runnable() {
                public void run() {
                }
            }).get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it, and flush returns
            // without finishing its wait.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            ApptimizeLog.logError(TAG, "flush failed", e);
        }
    }
}
