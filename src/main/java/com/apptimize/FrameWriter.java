/*
 * Runs as a task that writes one frame to the owner's socket and flushes it, passing any
 * IOException or RuntimeException to the owner's listener so run() never throws them.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the given frame to the owner's connection, reporting failures to its error handler.
 */
class FrameWriter implements Runnable {
    final byte[] frame;
    final WebSocketClient owner;

    FrameWriter(final WebSocketClient owner, final byte[] frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            // Writers sharing writeLock cannot interleave frames; a null socket drops the frame
            // silently.
            synchronized (this.owner.writeLock) {
                if (this.owner.socket == null) {
                    // not connected
                    return;
                }
                final OutputStream outputStream = this.owner.socket.getOutputStream();
                outputStream.write(this.frame);
                outputStream.flush();
            }
        } catch (final IOException e) {
            this.owner.listener.onError(e);
        } catch (final RuntimeException e) {
            this.owner.listener.onError(e);
        }
    }
}
