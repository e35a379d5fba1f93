/*
 * Keeps imported bookmarks and whitelist domains in the SQLite file records.db, whose two tables
 * are created on first open. The import tasks append their rows in one batch through insert.
 */
package com.selrirex.browserdownloader.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/** The imported bookmarks (title, url) and whitelist domains. */
public class RecordDatabase extends SQLiteOpenHelper {
    public static final String TABLE_BOOKMARKS = "bookmarks";
    public static final String TABLE_WHITELIST = "whitelist";

    public RecordDatabase(Context context) {
        // Version 1 with no cursor factory; onUpgrade runs only if this number is raised.
        super(context, "records.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + TABLE_BOOKMARKS + " (title TEXT, url TEXT)");
        database.execSQL("CREATE TABLE " + TABLE_WHITELIST + " (domain TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /** Inserts all rows in one transaction. */
    public void insert(String table, List<ContentValues> rows) {
        SQLiteDatabase database = getWritableDatabase();
        // A row that fails to insert returns -1 without throwing, so only an exception rolls the
        // batch back. endTransaction in finally commits only after setTransactionSuccessful, and
        // an empty list commits nothing.
        database.beginTransaction();
        try {
            for (ContentValues row : rows) {
                database.insert(table, null, row);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
