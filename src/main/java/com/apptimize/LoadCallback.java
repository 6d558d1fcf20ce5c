package com.apptimize;

/**
 * Completion of a single-URI load asked for by another process; the waiter learns of it through
 * the bitmap cache, so this only logs.
 */
class LoadCallback implements Runnable {
    final ImageLoader this$0;

    LoadCallback(ImageLoader loader) {
        this.this$0 = loader;
    }

    @Override
    public void run() {
        ApptimizeLog.logDebug(ImageLoader.TAG, "Requested image load finished");
    }
}
