package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Lookup of the images the loader holds: the drawable for a URI and the URI of a drawable.
 */
public interface Request {
    Drawable getDrawable(URI uri);

    URI getUri(Drawable drawable);
}
