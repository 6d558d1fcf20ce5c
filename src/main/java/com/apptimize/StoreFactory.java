/*
 * Creates a PrefsStore of the given kind on the application context, and passes the executor
 * through unchanged.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ExecutorService;

final class StoreFactory {
    private StoreFactory() {
    }

    static PrefsStore create(Context context, StoreKind kind, ExecutorService executor) {
        return new PrefsStore(context.getApplicationContext(), kind, executor);
    }
}
