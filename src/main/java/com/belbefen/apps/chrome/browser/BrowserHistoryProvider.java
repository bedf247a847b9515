/*
 * Content provider and static helpers for a single SQLite table of visited pages stored as _id,
 * url and title. It also owns the column-name constants that the bookmark provider uses. The
 * helpers go through the ContentResolver to CONTENT_URI. The provider's query, update, delete and
 * insert act on the whole table whatever the URI path, and each write notifies observers. Unlike
 * the bookmark provider's query, this one passes the caller's sort order through unchanged.
 */
package com.belbefen.apps.chrome.browser;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class BrowserHistoryProvider extends ContentProvider {
    public static String contentUriString = "content://com.belbefen.apps.chrome.browser.history";
    public static final String AUTHORITY = "com.belbefen.apps.chrome.browser.history";
    public static final String TABLE_NAME = "Browsing_history";
    public static final Uri CONTENT_URI = Uri.parse("content://com.belbefen.apps.chrome.browser.history");
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "BrowserHistory.db";
    public static final String ID_COLUMN = "_id";
    public static final String URL_COLUMN = "url";
    public static final String TITLE_COLUMN = "title";
    public SQLiteQueryBuilder queryBuilder = null;
    public SQLiteOpenHelper dbHelper;

    /**
     * Deletes every history row whose url equals the given one exactly.
     */
    public static void deleteHistoryByUrl(Context context, String url) {
        context.getContentResolver().delete(CONTENT_URI, URL_COLUMN + " = ?", new String[]{url});
    }

    /**
     * Newest 200 visits, with the limit carried on the ORDER BY text. Rows are read by position,
     * and a null or empty cursor gives an empty list.
     */
    public static List<BrowserEntry> getHistory(Context context) {
        List<BrowserEntry> historyList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, ID_COLUMN + " DESC limit 200");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    BrowserEntry entry = new BrowserEntry();
                    entry.setId(cursor.getInt(0));
                    entry.setUrl(cursor.getString(1));
                    entry.setTitle(cursor.getString(2));
                    historyList.add(entry);
                } while (cursor.moveToNext());
            }
        if (cursor != null) {
            cursor.close();
        }
        return historyList;
    }


    /**
     * If a uniqueness constraint clashes, CONFLICT_REPLACE in insert makes SQLite delete the old
     * row and insert this one instead of failing.
     */
    public static void insertHistory(Context context, BrowserEntry entry) {
        ContentValues values = new ContentValues();
        values.put(URL_COLUMN, entry.getUrl());
        values.put(TITLE_COLUMN, entry.getTitle());
        context.getContentResolver().insert(BrowserHistoryProvider.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // The database is not opened here; the helper opens it on first use.
        dbHelper = new HistoryDatabaseHelper(this, getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        return true;
    }

    /**
     * A null sortOrder is passed on unchanged, leaving row order to SQLite; the helpers in this
     * class always pass one.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        if (queryBuilder == null) {
            //Create a new query builder.
            queryBuilder = new SQLiteQueryBuilder();
            //Specify the table.
            queryBuilder.setTables(TABLE_NAME);
        }
        //Get a readable database.
        SQLiteDatabase sqlDB = dbHelper.getReadableDatabase();
        //Apply the query to the underlying database.
        Cursor cursor = queryBuilder.query(sqlDB, projection, selection, selectionArgs, null, null, sortOrder, null);
        //Register the Contexts ContentResolver to be notified if the cursor result set changes.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        //Return a cursor to the query result.
        return cursor;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * The selection is applied as given, so a null selection updates every row.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int updatedRowCount = sqlDB.update(TABLE_NAME, values, selection, selectionArgs);
        //Notify any registered listeners of the change.
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
        return updatedRowCount;
    }

    /**
     * A null selection deletes every row, and observers of the given URI are notified either way.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        int deletedRowCount = sqLiteDatabase.delete(TABLE_NAME, selection, selectionArgs);
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
        return deletedRowCount;
    }

    /**
     * Copies the values so the caller's object is untouched. When they are empty, url is the
     * null-column hack, so a row with url NULL can still be inserted.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        long rowID = sqlDB.insertWithOnConflict(TABLE_NAME, URL_COLUMN, values, SQLiteDatabase.CONFLICT_REPLACE);
        // -1 from insertWithOnConflict means failure and is thrown as an SQLException.
        if (rowID < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        // Observers of the new row's URI, such as CONTENT_URI/7 for row 7, are notified.
        Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
        //Notify any listeners of the new row.
        Context context = getContext();
        context.getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    /**
     * Full history newest first, without the 200 cap. It is an instance method, so it needs a
     * provider object even though it uses only the given context.
     */
    public List<BrowserEntry> getHistoryList(Context context) {
        List<BrowserEntry> history = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(BrowserHistoryProvider.CONTENT_URI, null, null, null, ID_COLUMN + " DESC");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                BrowserEntry entry = new BrowserEntry();
                entry.setId(cursor.getInt(0));
                entry.setUrl(cursor.getString(1));
                entry.setTitle(cursor.getString(2));
                history.add(entry);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return history;
    }


}
