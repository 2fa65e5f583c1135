/*
 * Stores app data in one SQLite database, opened writable once when the singleton is first built:
 * two key/value preference tables and a queue of pending uploads. Each data method catches any
 * exception, logs its stack trace through Logger and returns a default (0 for ids, an empty map or
 * list) instead of throwing. Preference methods take the table name from the caller, so one set of
 * methods serves both userPreferences and appPreferences, while the upload methods are fixed to
 * pendingUploads. Schema creation and upgrade live in the nested open helper, which
 * getWritableDatabase runs before the constructor returns.
 */
package com.welsazo.android.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welsazo.android.streamzoo.model.StreamItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDatabase {
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully built
     * object, as double-checked locking needs.
     */
    private static volatile AppDatabase instance = null;
    private SQLiteDatabase db;
    private Context context;

    /**
     * Only the first call's context is used; contexts passed to later calls are ignored and the
     * first one is kept for the life of the process.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = new AppDatabase(context);
                }
            }
        }

        return instance;
    }

    /**
     * Opening the writable database here runs the helper's onCreate or onUpgrade, when needed, on
     * the calling thread before any query can run.
     */
    private AppDatabase(Context context) {
        this.context = context;
        SQLiteOpenHelper openHelper = new AppDatabase.DatabaseOpenHelper(this.context);
        this.db = openHelper.getWritableDatabase();
    }

    /**
     * Returns the new row id, or 0 when the write throws, for example when a null ts breaks the
     * NOT NULL column. The key column has no unique constraint and no id is passed, so each call
     * adds a row; queryPreferences later keeps one row per key.
     */
    public final long insertPreference(String tableName, String key, String value, Long ts) {
        long id = 0L;

        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            values.put("ts", ts);
            id = this.db.replaceOrThrow(tableName, null, values);
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }

        return id;
    }

    public final void deletePreference(String tableName, String key) {
        try {
            // Removes every row carrying this key. A null key becomes the text "null" through
            // String.valueOf, so it matches only rows whose key is that text.
            this.db.delete(tableName, "key=?", new String[]{String.valueOf(key)});
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }

    }

    /**
     * Builds a map from key to entry over the whole table. When several rows share a key, the one
     * the cursor reads last replaces the earlier ones. An empty table or a failed query gives an
     * empty map.
     */
    public final Map<String, RecordEntry> queryPreferences(String tableName) {
        Map<String, RecordEntry> preferences = new HashMap<>();

        try {
            Cursor cursor = this.db.query(tableName, null, null, null, null, null, null);
            if (cursor != null) {
                int keyIndex = cursor.getColumnIndex("id");
                int keyKey = cursor.getColumnIndex("key");
                int valueIndex = cursor.getColumnIndex("value");
                int tsIndex = cursor.getColumnIndex("ts");
                if (cursor.moveToFirst()) {
                    do {
                        RecordEntry r = new RecordEntry(cursor.getInt(keyIndex), cursor.getString(keyKey), cursor.getString(valueIndex), cursor.getLong(tsIndex));
                        preferences.put(cursor.getString(keyKey), r);
                    } while (cursor.moveToNext());
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }

        return preferences;
    }

    /**
     * Returns the new row id, or 0 on failure.
     */
    public final long insertPendingUpload(String userId, String uploadData, Long ts) {
        // userId may be null because the column allows it; a null uploadData or ts breaks a NOT
        // NULL column, so insertOrThrow throws and 0 is returned.
        long id = 0L;

        try {
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("uploadData", uploadData);
            values.put("ts", ts);
            id = this.db.insertOrThrow("pendingUploads", null, values);
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }

        return id;
    }

    public final void deletePendingUpload(long id) {
        try {
            // The id is a long joined into the where clause, so it needs no quoting; an id with no
            // row deletes nothing.
            this.db.delete("pendingUploads", "id=" + id, null);
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }

    }

    /**
     * Ordered by id descending; AUTOINCREMENT ids only grow, so the newest insert comes first.
     * Fails to an empty list.
     */
    public final List<StreamItem> getPendingUploads() {
        List<StreamItem> result = new ArrayList<>();

        try {
            Cursor cursor = this.db.query("pendingUploads", null, null, null, null, null, "id DESC");
            if (cursor != null) {
                int keyIndex = cursor.getColumnIndex("id");
                int keyUserId = cursor.getColumnIndex("userId");
                int valueIndex = cursor.getColumnIndex("uploadData");
                int tsIndex = cursor.getColumnIndex("ts");
                if (cursor.moveToFirst()) {
                    do {
                        // The id column is read with getInt, so ids are narrowed to int here.
                        StreamItem item = new StreamItem(cursor.getInt(keyIndex), cursor.getString(keyUserId), cursor.getString(valueIndex), Long.valueOf(cursor.getLong(tsIndex)));
                        result.add(item);
                    } while (cursor.moveToNext());
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }

        return result;
    }

    public final void deleteOlderThan(String tableName, Long ts) {
        try {
            // Removes rows whose ts is strictly below the given value: with ts 1000, a row at 999
            // goes and one at 1000 stays. A null ts gives "ts < null", which matches no row in
            // SQL.
            this.db.delete(tableName, "ts < " + ts, null);
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }

    }

    public final void clearTable(String tableName) {
        try {
            // A null where clause deletes every row of the table.
            this.db.delete(tableName, null, null);
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }

    }

    private static final class DatabaseOpenHelper extends SQLiteOpenHelper {

        DatabaseOpenHelper(Context context) {
            // Version 4 of "streamzoo.db"; when an older version is found on disk,
            // SQLiteOpenHelper calls onUpgrade.
            super(context, "streamzoo.db", null, 4);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // All three tables are created together for a fresh install.
            try {
                Logger.debug("Creating database");
                db.execSQL("CREATE TABLE userPreferences(id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, value TEXT NOT NULL, ts INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE appPreferences(id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, value TEXT NOT NULL, ts INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE pendingUploads(id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT NULL, uploadData TEXT NOT NULL, ts INTEGER NOT NULL)");
            } catch (Exception e) {
                Logger.logError(Log.getStackTraceString(e));
            }

        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Whatever the old version, an upgrade only adds pendingUploads. If that table already
            // exists the CREATE throws, and the error is only logged.
            try {
                Logger.debug("Upgrading database. Adding uploads table.");
                db.execSQL("CREATE TABLE pendingUploads(id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT NULL, uploadData TEXT NOT NULL, ts INTEGER NOT NULL)");
            } catch (Exception e) {
                Logger.logError(Log.getStackTraceString(e));
            }

        }
    }
}
