/*
 * Receives requested image URIs and reports whether it is active.
 */
package com.apptimize;

import java.net.URI;

public interface ImageListener {

    void onImageRequested(URI uri);

    boolean isActive();
}
