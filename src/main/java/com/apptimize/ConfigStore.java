package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current RootNode in memory and in the store's key/value table.
 * A staged store (preview) keeps its state only in memory until commit(); refresh() drops its stored
 * copy again. A default store writes every save and refresh() reloads it.
 */
public class ConfigStore {
    static final String TAG = ConfigStore.class.getSimpleName();
    static final String KEY = "config.root";

    private final PrefsStore prefs;
    private final ClientEnvironment environment;
    private final boolean staged;
    private boolean committed;
    private RootNode cached;

    public ConfigStore(PrefsStore prefs, ClientEnvironment environment, boolean staged) {
        this.prefs = prefs;
        this.environment = environment;
        this.staged = staged;
        this.cached = load();
    }

    public synchronized RootNode current() {
        return this.cached;
    }

    public synchronized void save(RootNode root) {
        this.cached = root;
        if (!this.staged || this.committed) {
            write(root);
        }
    }

    public synchronized void refresh() {
        if (this.staged) {
            this.committed = false;
            writeValue(this.prefs, KEY, null);
        } else {
            this.cached = load();
        }
    }

    public synchronized void commit() {
        this.committed = true;
        if (this.cached != null) {
            write(this.cached);
        }
    }

    private void write(RootNode root) {
        try {
            writeValue(this.prefs, KEY, root == null ? null : root.toJson().toString());
        } catch (JSONException e) {
            ApptimizeLog.logErrorRemote(TAG, "Cannot store config", e);
        }
    }

    private RootNode load() {
        String stored = readValue(this.prefs, KEY);
        if (stored == null) {
            return null;
        }
        try {
            return RootNode.fromJson(new JSONObject(stored), this.environment);
        } catch (Exception e) {
            ApptimizeLog.logErrorRemote(TAG, "Stored config is unreadable", e);
            return null;
        }
    }

    /** Reads a value of the store's key/value table. */
    static String readValue(PrefsStore prefs, String key) {
        DatabaseHelper helper = prefs.read();
        return helper.resolveKey(helper.getWritableDatabase(), key);
    }

    /** Writes (or with null removes) a value of the store's key/value table. */
    static void writeValue(PrefsStore prefs, String key, String value) {
        DatabaseHelper helper = prefs.read();
        SQLiteDatabase db = helper.getWritableDatabase();
        if (value == null) {
            helper.removeValue(db, key);
        } else {
            helper.putValue(db, key, value);
        }
    }
}
