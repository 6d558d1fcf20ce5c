/*
 * Process-wide store for boolean, long and string settings kept in SharedPreferences. init creates
 * the single instance once, and getInstance returns null before that. Each read or write is
 * wrapped in a task and run by runExclusive while holding a StoreLock, which starts as a
 * DefaultStoreLock and becomes a file lock once initStore is called; the public accessors are also
 * synchronized on the instance. Every accessor works with the application context taken from the
 * given context.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class SettingsStore {

    /**
     * Index 0 is the lock file name, 1 the log message for lock failures, and 2 the preferences
     * name prefix.
     */
    private static final String[] strings = {decode(""), decode(""), decode("")};
    private static final String TAG = SettingsStore.class.getSimpleName();

    private static SettingsStore instance = null;

    // Strings are kept XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 21;
                    break;
                case 1:
                    mask = 17;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 24;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Later calls are ignored, even with a different environment.
     */
    public static void init(ClientEnvironment env) {
        if (instance == null) {
            instance = new SettingsStore(env);
        }
    }

    public static SettingsStore getInstance() {
        return instance;
    }

    private StoreLock lock;
    private ClientEnvironment environment = null;

    private SettingsStore(ClientEnvironment env) {
        environment = env;
        lock = new DefaultStoreLock();
    }

    /**
     * Private mode, plus multi-process mode on Honeycomb and later so other processes of the app
     * read current values; the file name is the prefix followed by the package name.
     */
    final SharedPreferences preferences(Context ctx) {
        int mode = Context.MODE_PRIVATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode |= Context.MODE_MULTI_PROCESS;
        }
        return ctx.getSharedPreferences(strings[2] + ctx.getPackageName(), mode);
    }

    public synchronized boolean getBoolean(final Context ctx, final String name, final boolean defaultValue) {
        Context appContext = ctx.getApplicationContext();
        // Seeded with the default so the default is returned if the read task never runs, for
        // example when the lock cannot be acquired.
        AtomicReference reference = new AtomicReference(defaultValue);
        ReadBooleanTask read = new ReadBooleanTask(this, reference, appContext, name, defaultValue);
        runExclusive(read);
        return (Boolean) reference.get();
    }

    public synchronized void putBoolean(final Context ctx, final String name, final boolean value) {
        Context appContext = ctx.getApplicationContext();
        PutBooleanEdit edit = new PutBooleanEdit(this, name, value);
        // Writes go through edit, which wraps the change in a PreferencesEditTask run under the
        // lock.
        edit(appContext, edit);
    }

    public synchronized long getLong(final Context ctx, final String name, final long defaultValue) {
        Context appContext = ctx.getApplicationContext();
        AtomicReference reference = new AtomicReference(defaultValue);
        ReadLongTask read = new ReadLongTask(this, reference, appContext, name, defaultValue);
        runExclusive(read);
        return (Long) reference.get();
    }

    public synchronized void putLong(final Context ctx, final String name, final long value) {
        PutLongEdit edit = new PutLongEdit(this, name, value);
        edit(ctx.getApplicationContext(), edit);
    }

    public synchronized String getString(final Context ctx, final String name, final String defaultValue) {
        Context appContext = ctx.getApplicationContext();
        AtomicReference reference = new AtomicReference(defaultValue);
        ReadStringTask read = new ReadStringTask(this, reference, appContext, name, defaultValue);
        runExclusive(read);
        return (String) reference.get();
    }

    public synchronized void putString(final Context ctx, final String name, final String value) {
        PutStringEdit edit = new PutStringEdit(this, name, value);
        edit(ctx.getApplicationContext(), edit);
    }

    public synchronized void edit(final Context ctx, final SettingsEdit edit) {
        Context appContext = ctx.getApplicationContext();
        PreferencesEditTask tx = new PreferencesEditTask(this, appContext, edit);
        runExclusive(tx);
    }

    /**
     * Clearing is just another edit, so it takes the same lock as writes.
     */
    public synchronized void clear(final Context ctx) {
        edit(ctx.getApplicationContext(), new ClearSettingsEdit(this));
    }

    /**
     * Replaces the lock with one backed by a file in the app's files directory; until this runs,
     * accesses use the default lock. Not synchronized, unlike the accessors.
     */
    public void initStore(final Context ctx) {
        final String fileName = strings[0];
        File directory = ctx.getFilesDir();
        File file = new File(directory, fileName);
        lock = new FileStoreLock(file);
    }

    /**
     * release runs in a finally block, so the lock is freed even if the action throws; an
     * IOException from acquire or release is logged and not rethrown, and when acquire fails the
     * action is skipped.
     */
    private void runExclusive(final Runnable action) {
        try {
            this.lock.acquire();
            try {
                action.run();
            } finally {
                this.lock.release();
            }
        } catch (IOException ex) {
            ApptimizeLog.logErrorThrowable(TAG, strings[1], ex);
        }
    }
}
