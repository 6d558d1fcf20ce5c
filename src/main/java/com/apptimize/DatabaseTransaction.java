package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * {@link Transport} backed by a transaction on the helper's writable SQLite database.
 */
public class DatabaseTransaction implements Transport
{
    final DatabaseHelper databaseHelper;
    protected SQLiteDatabase database;

    public DatabaseTransaction(DatabaseHelper databaseHandle)
    {
        this.databaseHelper = databaseHandle;
        this.database = databaseHelper.getWritableDatabase();
        this.database.beginTransaction();
    }

    @Override
    public void start()
    {
        this.database.setTransactionSuccessful();
    }

    @Override
    public void stop()
    {
        try {
            this.database.endTransaction();
        } finally {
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
}
