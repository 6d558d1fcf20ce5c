/*
 * Downloads images on an executor and caches their bytes as files under an apptimize_images folder
 * in the app cache directory, each named by the SHA-1 hex of its URI. load marks a URI pending and
 * submits a BatchUploadTask; access$100 is the entry that runs process. process reads the cached
 * file or, on a miss, either downloads and stores the bytes or waits for another load, as the
 * BitmapCache coordinator decides. It then reports success or failure to the FetchCallback. The
 * pending set is guarded by this object's monitor, and flush deletes every cached file that is not
 * kept.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Downloads images over HTTP on a background executor and keeps them in a file cache.
 */
class ImageFetcher {
    private final FetchCallback callback;
    private final ExecutorService executor;
    private final BitmapCache coordinator;
    private final File cacheDir;
    /**
     * Holds URIs that have been loaded but not yet processed. It is read and written only under
     * synchronized(this), since executor threads remove from it.
     */
    private final Set<URI> pending = new HashSet<URI>();

    ImageFetcher(FetchCallback callback, Context context, ExecutorService executor, SettingsStorage storage,
                 BitmapCache coordinator) {
        this.callback = callback;
        this.executor = executor;
        this.coordinator = coordinator;
        this.cacheDir = new File(context.getCacheDir(), "apptimize_images");
    }

    void load(URI uri, int generation) {
        synchronized (this) {
            // The URI is marked before the task is submitted, so isPending already returns true by
            // the time the task can start.
            this.pending.add(uri);
        }
        this.executor.submit(new BatchUploadTask(this, uri, generation));
    }

    synchronized boolean isPending(URI uri) {
        return this.pending.contains(uri);
    }

    Bitmap getBitmap(URI uri) {
        File file = fileFor(uri);
        // A missing file gives null, and so does a file that does not decode. process treats
        // either as a cache miss.
        if (!file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    void write(URI uri, byte[] content) {
        File file = fileFor(uri);
        // Bytes go to a .tmp sibling first and are then renamed into place, so the final name
        // never holds a partly written file.
        File temp = new File(this.cacheDir, file.getName() + ".tmp");
        try {
            this.cacheDir.mkdirs();
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(content);
            } finally {
                out.close();
            }
            // renameTo reports failure by returning false, so that case is turned into an
            // IOException to share the cleanup path below.
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot rename " + temp + " to " + file);
            }
        } catch (IOException e) {
            // Any failure deletes the temp file and is only logged; the caller sees no error.
            temp.delete();
            ApptimizeLog.logWarningRemote(ImageLoader.TAG, "Failed to cache image " + uri, e);
        }
    }

    // Removes every cached image that is not in the kept set.
    void flush(Set<URI> keep) {
        // Kept URIs are turned into cache file names so they can be matched against directory
        // entries. For example, keeping one URI spares only the file named by its 40-digit SHA-1
        // hex.
        Set<String> kept = new HashSet<String>();
        synchronized (this.coordinator) {
            for (URI uri : keep) {
                kept.add(fileFor(uri).getName());
            }
        }
        File[] files = this.cacheDir.listFiles();
        // listFiles returns null when the directory does not exist or cannot be listed; nothing is
        // deleted then.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Leftover .tmp files are deleted too, because their names never equal a kept name.
            if (!kept.contains(file.getName())) {
                file.delete();
            }
        }
    }

    private void process(URI uri, int generation) {
        Bitmap bitmap = null;
        try {
            bitmap = getBitmap(uri);
            if (bitmap == null) {
                // Either this call downloads and stores the bytes, or it waits for the other load
                // of the same URI and then rereads the cache file.
                if (this.coordinator.shouldFetch(uri)) {
                    byte[] content = download(uri);
                    this.coordinator.store(uri, content);
                    // The bitmap is decoded from the downloaded bytes in memory rather than reread
                    // from disk.
                    bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
                } else {
                    this.coordinator.awaitLoad(uri);
                    bitmap = getBitmap(uri);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught. A failed connection or a bad status leaves bitmap null,
            // and that is reported as a failure below.
            ApptimizeLog.logWarningRemote(ImageLoader.TAG, "Failed to download image " + uri, e);
        } finally {
            // The URI leaves the pending set whether or not loading succeeded, and before the
            // callback runs.
            synchronized (this) {
                this.pending.remove(uri);
            }
        }
        // A null bitmap covers every failure: no cached file, a failed download, or bytes that do
        // not decode.
        if (bitmap == null) {
            this.callback.onFailed(uri, generation);
        } else {
            this.callback.onFetched(uri, bitmap, generation);
        }
    }

    private static byte[] download(URI uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 is treated as an error, including other 2xx codes such as
            // 204.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The body is read in 8 KB chunks until end of stream, and the whole body is held
                // in memory.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            // The connection is disconnected even when the status check or the read throws.
            connection.disconnect();
        }
    }

    private File fileFor(URI uri) {
        try {
            // SHA-1 of the URI's UTF-8 text gives 20 bytes, written as 40 hex digits. The same URI
            // therefore always maps to the same file name.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff widens the byte to the range 0 to 255, so that, for example, byte -1
                // prints as ff.
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(this.cacheDir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    static void access$100(ImageFetcher fetcher, URI uri, int generation) {
        fetcher.process(uri, generation);
    }
}
