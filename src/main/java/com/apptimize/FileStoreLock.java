/*
 * Combines an in-process ReentrantLock with an exclusive FileLock on a shared file. acquire takes
 * the thread lock first, then opens the file and blocks on the channel lock; release undoes both.
 * Calls must pair, and release must run on the acquiring thread because it unlocks the
 * ReentrantLock.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cross-process lock: an exclusive lock on a file shared by the app's processes.
 */
final class FileStoreLock implements StoreLock {
    private final File file;
    private final ReentrantLock localLock = new ReentrantLock();
    private RandomAccessFile handle;
    private FileLock fileLock;

    FileStoreLock(File file) {
        this.file = file;
    }

    @Override
    public void acquire() throws IOException {
        localLock.lock();
        try {
            handle = new RandomAccessFile(file, "rw");
            fileLock = handle.getChannel().lock();
        } catch (IOException e) {
            closeHandle();
            localLock.unlock();
            throw e;
        }
    }

    @Override
    public void release() throws IOException {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
        } finally {
            fileLock = null;
            closeHandle();
            localLock.unlock();
        }
    }

    private void closeHandle() throws IOException {
        if (handle != null) {
            RandomAccessFile h = handle;
            handle = null;
            h.close();
        }
    }
}
