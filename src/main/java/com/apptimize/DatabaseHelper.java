/*
 * Owns the SDK's SQLite file: onCreate builds the events and kv tables from SCHEMA, and every data
 * method takes an already open SQLiteDatabase, so the caller decides the transaction. Events are
 * appended by insertEvents, read back in id order by drainEvents and removed by sequence number
 * through deleteEvents. resolveKey, putValue and removeValue serve the key/value table. Stored
 * payloads that are not valid JSON are logged and skipped, not thrown.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's SQLite database: the event log (one JSON payload per row, in order of insertion) and
 * a key/value table. Reads and writes go through {@link DatabaseTransaction}s.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops both tables and so discards
     * all stored events and values.
     */
    static final int VERSION = 1;

    static final String TABLE_EVENTS = "events";
    static final String TABLE_VALUES = "kv";

    /**
     * The seq index backs deleteEvents, which finds rows by sequence number rather than by id.
     */
    static final String[] SCHEMA = {
        "CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, seq INTEGER NOT NULL, payload TEXT NOT NULL)",
        "CREATE INDEX events_seq ON events (seq)",
        "CREATE TABLE kv (key TEXT PRIMARY KEY, value TEXT)",
    };

    DatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change rebuilds the schema from scratch; no rows are migrated.
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS kv");
        onCreate(db);
    }

    /** A read transaction. */
    Transport getTransport() {
        return new DatabaseTransaction(this);
    }

    /** A write transaction. */
    ResultCallback getCallback() {
        return new DatabaseTransaction(this);
    }

    String resolveKey(SQLiteDatabase db, String key) {
        Cursor cursor = db.rawQuery("SELECT value FROM kv WHERE key = ?", new String[]{key});
        try {
            // Returns null both for a missing key and for a row whose value is NULL.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    List<JSONObject> drainEvents(SQLiteDatabase db) {
        List<JSONObject> events = new ArrayList<>();
        // Ordering by the autoincrement id gives insertion order. This only reads; rows stay until
        // deleteEvents removes them.
        Cursor cursor = db.rawQuery("SELECT payload FROM events ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                JSONObject event = parse(cursor.getString(0));
                // Unparsable rows are skipped, so the list can be shorter than getPendingCount
                // reports.
                if (event != null) {
                    events.add(event);
                }
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    int getPendingCount(SQLiteDatabase db) {
        // Counts every row, including ones drainEvents would skip, and narrows the long count to
        // int.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_EVENTS);
    }

    JSONObject getConfig(SQLiteDatabase db) {
        // The highest id is the most recently inserted event, so this returns the newest payload
        // or null when the table is empty.
        Cursor cursor = db.rawQuery("SELECT payload FROM events ORDER BY id DESC LIMIT 1", null);
        try {
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    void insertEvents(SQLiteDatabase db, List<BaseRequest> requests) {
        for (BaseRequest request : requests) {
            try {
                ContentValues values = new ContentValues();
                values.put("seq", request.sequenceNumber);
                values.put("payload", request.getPayload().toString());
                // insertOrThrow raises SQLException on failure, which this loop does not catch;
                // only serialization errors are logged and skipped.
                db.insertOrThrow(TABLE_EVENTS, null, values);
            } catch (JSONException e) {
                ApptimizeLog.logErrorRemote(TAG, "Cannot serialize event " + request.sequenceNumber, e);
            }
        }
    }

    void deleteEvents(SQLiteDatabase db, List<JSONObject> events) {
        for (JSONObject event : events) {
            try {
                // Removes every row with that sequence number, so duplicate seq values all go at
                // once.
                db.delete(TABLE_EVENTS, "seq = ?", new String[]{String.valueOf(BaseRequest.parseSequence(event))});
            } catch (JSONException e) {
                ApptimizeLog.logErrorRemote(TAG, "Event without sequence number", e);
            }
        }
    }

    void putValue(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE on the key primary key makes this an upsert: an existing value for the
        // key is overwritten.
        db.insertWithOnConflict(TABLE_VALUES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void removeValue(SQLiteDatabase db, String key) {
        db.delete(TABLE_VALUES, "key = ?", new String[]{key});
    }

    private static JSONObject parse(String payload) {
        try {
            return new JSONObject(payload);
        } catch (JSONException e) {
            ApptimizeLog.logErrorRemote(TAG, "Stored event is not JSON", e);
            return null;
        }
    }
}
