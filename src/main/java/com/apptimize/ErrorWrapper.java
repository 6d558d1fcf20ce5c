/*
 * Wraps any Throwable in a new IOException that keeps it as the cause.
 */
package com.apptimize;

import java.io.IOException;

final class ErrorWrapper {

    private ErrorWrapper() {
    }

    static IOException wrap(Throwable cause) {
        return new IOException(cause);
    }
}
