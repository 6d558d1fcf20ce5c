package com.apptimize;

import java.net.URI;

/**
 * Hands a URI and batch number back to its {@link ImageFetcher} to be processed.
 */
class BatchUploadTask implements Runnable {
    final URI uri;
    final int batchNumber;
    final ImageFetcher fetcher;

    BatchUploadTask(final ImageFetcher fetcher, final URI uri, final int batchNumber) {
        this.fetcher = fetcher;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        ImageFetcher.access$100(this.fetcher, this.uri, this.batchNumber);
    }
}
