package com.belbefen.apps.chrome.browser;

import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The table of the browser's history: a page visited again replaces its row, so it moves to the
 * top. Columns are read by index as _id, url, title.
 */
public class HistoryDatabaseHelper extends SQLiteOpenHelper {

    public HistoryDatabaseHelper(ContentProvider provider, Context context, String name,
                                 SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE ON CONFLICT REPLACE deletes a URL's old row and inserts a new one; AUTOINCREMENT
        // gives it an _id above every earlier one, which moves a revisited page up.
        db.execSQL("CREATE TABLE Browsing_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " url TEXT UNIQUE ON CONFLICT REPLACE, title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade drops the table and creates it again, so all stored visits are lost,
        // whatever the old version.
        db.execSQL("DROP TABLE IF EXISTS Browsing_history");
        onCreate(db);
    }
}
