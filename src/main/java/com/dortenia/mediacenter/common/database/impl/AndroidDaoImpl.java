/*
 * Wraps one SQLiteDatabase, opened by name through the Android context, and passes SQL, inserts,
 * updates, deletes and raw queries straight to it. A DAO such as TempNewFileDao creates its table
 * through execSQL and then works on it through the other calls.
 */
package com.dortenia.mediacenter.common.database.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One SQLite database of the app, with what its DAOs use.
 */
public class AndroidDaoImpl {
    private final SQLiteDatabase database;

    public AndroidDaoImpl(Context context, String databaseName, boolean readOnly) {
        // Opening through the context first creates the file if it is missing, so the read-only
        // reopen below finds an existing file at that path.
        SQLiteDatabase database = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
        if (readOnly) {
            String path = database.getPath();
            database.close();
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        }
        this.database = database;
    }

    public void execSQL(String sql, Object... args) {
        database.execSQL(sql, args);
    }

    public long insert(String table, ContentValues values) {
        return database.insert(table, null, values);
    }

    public int update(String table, ContentValues values, String where, String... args) {
        return database.update(table, values, where, args);
    }

    public int delete(String table, String where, String... args) {
        return database.delete(table, where, args);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor query(String sql, String... args) {
        return database.rawQuery(sql, args);
    }

    public void close() {
        database.close();
    }
}
