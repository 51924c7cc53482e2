/*
 * Keeps a persistent queue of tracking points in an SQLite table whose autoincrement key orders
 * them. add stores each point and rewrites its payload so that it carries its own sequence number.
 * batch hands out the oldest 50 payloads, and acknowledge deletes everything up to a confirmed
 * sequence. Rows are capped at the newest 50000 and at about a week of age.
 */
package ru.tornezo.driver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrackingQueue extends SQLiteOpenHelper {
    TrackingQueue(Context context) { super(context, "tracking.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE points (sequence INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "recorded_at INTEGER NOT NULL, payload TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No schema migration exists, so opening a database from another schema version fails
        // instead of running with an unknown layout.
        throw new IllegalStateException("Unsupported tracking database");
    }

    /**
     * The caller's object gains a "sequence" field. A missing "recorded_at" throws before anything
     * is inserted.
     */
    synchronized void add(JSONObject point) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues row = new ContentValues();
            row.put("recorded_at", point.getLong("recorded_at"));
            row.put("payload", point.toString());
            long sequence = db.insertOrThrow("points", null, row);
            // The sequence is known only after the insert, so the stored payload is updated a
            // second time to include it.
            point.put("sequence", sequence);
            row.clear();
            row.put("payload", point.toString());
            db.update("points", row, "sequence=?", new String[]{Long.toString(sequence)});
            // Rows older than 604800 seconds (7 days) are removed, along with rows more than 50000
            // behind the new one. For example, a new sequence of 50001 deletes sequence 1 and
            // below.
            long oldest = (System.currentTimeMillis() / 1000L) - 604800L;
            db.delete("points", "sequence <= ? OR recorded_at < ?",
                    new String[]{Long.toString(sequence - 50000L), Long.toString(oldest)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized JSONArray batch() throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        // The cutoff here is 120 seconds shorter than seven days, so points near the age limit are
        // pruned before being sent.
        db.delete("points", "recorded_at < ?",
                new String[]{Long.toString((System.currentTimeMillis() / 1000L) - 604680L)});
        JSONArray result = new JSONArray();
        try (Cursor cursor = db.rawQuery("SELECT payload FROM points ORDER BY sequence LIMIT 50", null)) {
            while (cursor.moveToNext()) result.put(new JSONObject(cursor.getString(0)));
        }
        return result;
    }

    synchronized void acknowledge(long sequence) {
        // The delete is inclusive, so acknowledging the last sequence of a batch removes the
        // entire batch.
        getWritableDatabase().delete("points", "sequence<=?", new String[]{Long.toString(sequence)});
    }

    synchronized int count() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM points", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    synchronized void clear() { getWritableDatabase().delete("points", null, null); }
}
