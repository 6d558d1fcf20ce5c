package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The image URIs found in the configs being resolved, in order and without repeats.
 */
class RequestQueue {
    final ImageLoader this$0;
    private final Set<URI> uris = new LinkedHashSet<URI>();

    private RequestQueue(ImageLoader loader) {
        this.this$0 = loader;
    }

    RequestQueue(ImageLoader loader, AccessTag tag) {
        this(loader);
    }

    synchronized void add(URI uri) {
        this.uris.add(uri);
    }

    synchronized void clear() {
        this.uris.clear();
    }

    synchronized List<URI> getUris() {
        return new ArrayList<URI>(this.uris);
    }
}
