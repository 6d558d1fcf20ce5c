/*
 * Answers lookups in both directions between image URIs and drawables from the loader's two maps.
 * Each read is made while holding the loader's monitor, and a miss returns null from the map.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

class ImageRequestTask implements Request {
    final ImageLoader this$0;

    private ImageRequestTask(ImageLoader loader) {
        this.this$0 = loader;
    }

    ImageRequestTask(ImageLoader loader, AccessTag tag) {
        this(loader);
    }

    @Override
    public Drawable getDrawable(URI uri) {
        synchronized (this.this$0) {
            return this.this$0.drawablesByUri.get(uri);
        }
    }

    @Override
    public URI getUri(Drawable drawable) {
        synchronized (this.this$0) {
            return this.this$0.uriByDrawable.get(drawable);
        }
    }
}
