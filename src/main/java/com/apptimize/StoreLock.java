package com.apptimize;

import java.io.IOException;

/**
 * Guards the SDK's SharedPreferences while a task reads or edits them.
 */
interface StoreLock {
    void acquire() throws IOException;

    void release() throws IOException;
}
