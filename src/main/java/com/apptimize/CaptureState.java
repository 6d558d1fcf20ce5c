/*
 * Holds the state of one capture for a host: the captured bounds, a scale that starts at 1.0, an
 * output buffer and a capturing flag.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class CaptureState {
    final Host host;
    public Rect bounds;
    public double scale;
    public ByteArrayOutputStream buffer;
    public boolean capturing;
    public static int counter;
    public CaptureState(Host host) {
        this.host = host;
        capturing = false;
        scale = 1.0;
    }
}
