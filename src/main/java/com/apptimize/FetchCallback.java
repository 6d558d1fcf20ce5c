/*
 * Forwards the fetcher's success and failure results to the owning ImageLoader. Both methods pass
 * the URI and the load generation number through unchanged, so the loader can match each result to
 * its load.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Reports the downloads of the ImageFetcher back to its ImageLoader.
 */
class FetchCallback {
    final ImageLoader this$0;

    private FetchCallback(ImageLoader loader) {
        this.this$0 = loader;
    }

    FetchCallback(ImageLoader loader, AccessTag tag) {
        this(loader);
    }

    void onFetched(URI uri, Bitmap bitmap, int generation) {
        this.this$0.deliverBitmap(uri, bitmap, generation);
    }

    void onFailed(URI uri, int generation) {
        this.this$0.deliverFailure(uri, generation);
    }
}
