/*
 * Lets threads wait until a given URI has been marked loaded. awaitLoad registers or reuses a
 * one-shot latch for the URI under the object lock and blocks on it, while complete records the
 * URI as done, removes its latch and releases any waiters, so later waits on that URI return at
 * once. store writes content through the outer loader and then completes the URI, and
 * flushCompleted hands the completed set to the loader.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class BitmapCache {

    /**
     * Index 0 is the interrupt warning text, 1 the label posted when a wait starts, and 2 the
     * label dispatched on completion.
     */
    private static final String[] strings = {decode(""), decode(""), decode("")};

    /**
     * Latches for URIs still being waited on; an entry is removed once its URI completes. Guarded
     * by this object's lock, like completed.
     */
    private final Map<URI, CountDownLatch> latches;
    private final Set<URI> completed;
    final ImageLoader outer;

    // Strings are kept XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 10;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 9;
                    break;
                default:
                    mask = 46;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    private BitmapCache(ImageLoader loader) {
        this.outer = loader;
        this.latches = new HashMap<URI, CountDownLatch>();
        this.completed = new HashSet<URI>();
    }

    /**
     * The URI is not consulted; the answer depends only on whether settings disable fetching.
     */
    public boolean shouldFetch(URI uri) {
        return !this.outer.environment.getSettings().isFetchingDisabled();
    }

    public void awaitLoad(final URI uri) {
        int state = ImageLoader.flowState;
        CountDownLatch latch;
        // Checking completed and creating the latch in one locked step means a racing complete
        // either lands first, so this returns, or finds the latch and counts it down.
        synchronized(this) {
            if (completed.contains(uri)) {
                return;
            }
            latch = latches.get(uri);
            if (latch == null) {
                latch = new CountDownLatch(1);
                latches.put(uri, latch);
            }
        }
        if (outer.secondaryTimer != null) outer.secondaryTimer.post(strings[1], uri.toString());
        boolean interrupted = false;
        // Loops because an interrupt ends await early; with flow state zero the wait resumes,
        // otherwise it gives up.
        while (latch.getCount() != 0) {
            try {
                latch.await();
            } catch (InterruptedException ex) {
                ApptimizeLog.logWarningRemote(ImageLoader.TAG, strings[0], ex);
                interrupted = true;
                if (state != 0) {
                    break;
                }
            }
        }
        // Restores the interrupt status swallowed above so callers still see it.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void complete(final URI uri) {
        int state = ImageLoader.flowState;
        CountDownLatch latch;
        synchronized(this) {
            // Recording the URI before counting down lets any later awaitLoad return without a
            // latch; the countdown itself happens outside the lock.
            this.completed.add(uri);
            latch = latches.get(uri);
            latches.remove(uri);
        }
        if (latch != null) {
            latch.countDown();
        }
        if (this.outer.primaryTimer != null) this.outer.primaryTimer.dispatch(strings[2], this.outer.computeChecksum(), uri.toString());
        if (state != 0) {
            ApptimizeLog.flowFlag = !ApptimizeLog.flowFlag;
        }
    }

    void store(URI uri, byte[] content) {
        // Writes only when the loader still has the URI pending or settings ask to store
        // everything; otherwise nothing is written and no waiter is released.
        if (this.outer.loader.isPending(uri) || this.outer.environment.getSettings().isStoringAll()) {
            this.outer.loader.write(uri, content);
            this.outer.bitmapCache.complete(uri);
        }
    }

    private void flushCompleted() {
        if (this.outer.environment.getSettings().isFetchingDisabled() || this.outer.listener != null && this.outer.listener.isActive()) {
            this.outer.loader.flush(this.completed);
        }
    }

    BitmapCache(ImageLoader loader, AccessTag tag) {
        this(loader);
    }

    /**
     * Gives package code a way to run the private flushCompleted.
     */
    static void accessFlushCompleted(BitmapCache cache) {
        cache.flushCompleted();
    }

}
