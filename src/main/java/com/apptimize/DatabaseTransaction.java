/*
 * Wraps one SQLite transaction that is opened in the constructor, and passes that same database
 * handle to the helper for every read and write. The expected order is: construct, call the data
 * methods, call start to mark the work successful, then call stop to end the transaction. Under
 * Android's SQLite rules, calling stop without start rolls everything back.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * {@link Transport} backed by a transaction on the helper's writable SQLite database; as a
 * {@link ResultCallback} it also writes in that transaction.
 */
public class DatabaseTransaction implements ResultCallback
{
    final DatabaseHelper databaseHelper;
    protected SQLiteDatabase database;

    public DatabaseTransaction(DatabaseHelper databaseHandle)
    {
        this.databaseHelper = databaseHandle;
        // The writable handle must be fetched before beginTransaction, and every later call in
        // this class reuses it.
        this.database = databaseHelper.getWritableDatabase();
        this.database.beginTransaction();
    }

    @Override
    public void start()
    {
        // This only flags the transaction as successful; the changes are committed when
        // endTransaction runs in stop.
        this.database.setTransactionSuccessful();
    }

    @Override
    public void stop()
    {
        try {
            this.database.endTransaction();
        } finally {
            // The handle is cleared even if endTransaction throws, so any data method called after
            // stop passes null to the helper.
            this.database = null;
        }
    }

    @Override
    public String resolveKey(String key)
    {
        return this.databaseHelper.resolveKey(this.database, key);
    }

    @Override
    public List<JSONObject> drainEvents()
    {
        return this.databaseHelper.drainEvents(this.database);
    }

    @Override
    public int getPendingCount()
    {
        return this.databaseHelper.getPendingCount(this.database);
    }

    @Override
    public JSONObject getConfig()
    {
        return this.databaseHelper.getConfig(this.database);
    }

    @Override
    public void onExperiments(List<BaseRequest> experiments)
    {
        // Inserts, resolves, deletes and value writes all join the open transaction, so none of
        // them is visible on its own before stop commits.
        this.databaseHelper.insertEvents(this.database, experiments);
    }

    @Override
    public void onError(String key)
    {
        this.databaseHelper.removeValue(this.database, key);
    }

    @Override
    public void onKeyValue(String key, String value)
    {
        this.databaseHelper.putValue(this.database, key, value);
    }

    @Override
    public void onJsonResults(List<JSONObject> results)
    {
        this.databaseHelper.deleteEvents(this.database, results);
    }
}
