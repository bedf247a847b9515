/*
 * Content provider plus static helpers for a single SQLite table of bookmarks holding _id, url and
 * title. The helpers build ContentValues or url selections and go through the ContentResolver to
 * CONTENT_URI. The provider's insert, query, update and delete act on the whole table whatever the
 * URI path, and each write notifies observers. Column names come from BrowserHistoryProvider's
 * constants. The list helpers read cursor columns by position, so they depend on the table's
 * columns being ordered id, url, title.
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
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class BrowserBookmarkProvider extends ContentProvider {
    public static String contentUriString = "content://com.belbefen.apps.chrome.browser.bookmarks";
    public static final String AUTHORITY = "com.belbefen.apps.chrome.browser.bookmarks";
    public static final String TABLE_NAME = "Browsing_bookmarks";
    public static final Uri CONTENT_URI = Uri.parse("content://com.belbefen.apps.chrome.browser.bookmarks");
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "BrowserBookmarks.db";
    /**
     * Created on the first query and reused by all later ones.
     */
    public SQLiteQueryBuilder queryBuilder = null;
    public SQLiteOpenHelper dbHelper;


    /**
     * Goes through insert below, where CONFLICT_REPLACE makes a row that clashes with a uniqueness
     * constraint replace the old one instead of failing.
     */
    public static void insertBookmark(Context context, BrowserEntry entry) {
        ContentValues values = new ContentValues();
        values.put("url", entry.getUrl());
        values.put("title", entry.getTitle());
        context.getContentResolver().insert(BrowserBookmarkProvider.CONTENT_URI, values);
    }

    /**
     * Newest first by _id, at most 200 entries. An empty cursor skips the loop and returns an
     * empty list.
     */
    public static List<BrowserEntry> getBookmarks(Context context) {
        List<BrowserEntry> bookmarks = new ArrayList<>();
        // The limit is appended to the ORDER BY text to cap the list at 200.
        Cursor cursor = context.getContentResolver().query(BrowserBookmarkProvider.CONTENT_URI, null, null, null, BrowserHistoryProvider.ID_COLUMN + " DESC limit 200");
        Log.i("BrowserHistoryProvider", String.valueOf(cursor.getCount()));
        if (cursor.moveToFirst()) {
            do {
                BrowserEntry entry = new BrowserEntry();
                entry.setId(cursor.getInt(0));
                entry.setUrl(cursor.getString(1));
                entry.setTitle(cursor.getString(2));
                bookmarks.add(entry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return bookmarks;
    }


    @Override
    public boolean onCreate() {
        // Building the helper does not open the database; it opens on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new BookmarkDatabaseHelper(this, getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        return true;
    }

    /**
     * Copies the incoming values so the caller's object is untouched, and a null map becomes an
     * empty one. With empty values, url is the null-column hack, so SQLite still inserts a row
     * with url NULL.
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
        // insertWithOnConflict returns -1 on failure, which is turned into an SQLException;
        // otherwise it returns the new row id.
        long rowID = sqlDB.insertWithOnConflict(TABLE_NAME, BrowserHistoryProvider.URL_COLUMN, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowID < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        // For example, row 7 gives CONTENT_URI/7. Observers of that row, and observers of
        // CONTENT_URI registered for descendants, are notified.
        Uri rowUri = ContentUris.withAppendedId(BrowserBookmarkProvider.CONTENT_URI, rowID);
        //Notify any listeners of the new row.
        Context context = getContext();
        context.getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    /**
     * The URI's path is never used to filter, so every query covers the whole table. With no sort
     * order given, rows come newest first by _id.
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
        //Set a default sort order if one isn't specified.
        String orderBy = TextUtils.isEmpty(sortOrder) ? BrowserHistoryProvider.ID_COLUMN + " DESC" : sortOrder;
        //Get a readable database.
        SQLiteDatabase sqlDB = dbHelper.getReadableDatabase();
        //Apply the query to the underlying database.
        Cursor cursor = queryBuilder.query(sqlDB, projection, selection, selectionArgs, null, null, orderBy, null);
        //Register the Contexts ContentResolver to be notified if the cursor result set changes.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        //Return a cursor to the query result.
        return cursor;
    }

    /**
     * Reports no MIME type for any URI.
     */
    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * The selection is applied to the table as given, and a null selection updates every row.
     * Observers of the passed URI are notified even when no row changed.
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
     * A null selection deletes every row. The count is returned after notifying observers of the
     * passed URI.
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
     * Same as getBookmarks but without the 200-row cap.
     */
    public static List<BrowserEntry> getAllBookmarks(Context context) {
        List<BrowserEntry> bookmarks = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, "_id DESC");
        if (cursor.moveToFirst()) {
            do {
                BrowserEntry entry = new BrowserEntry();
                entry.setId(cursor.getInt(0));
                entry.setUrl(cursor.getString(1));
                entry.setTitle(cursor.getString(2));
                bookmarks.add(entry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return bookmarks;
    }

    /**
     * Never returns null. No match, or a null cursor, gives a new empty BrowserEntry, so callers
     * must tell it apart from a real row by its fields. If several rows share the url, the first
     * in the default _id DESC order, the newest, wins.
     */
    public static BrowserEntry getBookmarkByUrl(Context context, String url) {
        Uri allBookmarks = CONTENT_URI;
        String[] projection = new String[]{BrowserHistoryProvider.ID_COLUMN,
                BrowserHistoryProvider.URL_COLUMN,
                BrowserHistoryProvider.TITLE_COLUMN};
        String where = BrowserHistoryProvider.URL_COLUMN + "=?";
        String[] whereArgs = new String[]{url};
        Cursor cursor = context.getContentResolver().query(allBookmarks, projection, where, whereArgs, null);
        BrowserEntry entry = null;
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            entry = new BrowserEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (entry == null) {
            return new BrowserEntry();
        }
        return entry;
    }

    public static void deleteBookmarkByUrl(Context context, String url) {
        // Removes every bookmark whose url equals the given one exactly.
        context.getContentResolver().delete(CONTENT_URI, BrowserHistoryProvider.URL_COLUMN + " = ?", new String[]{url});
    }

    /**
     * Rewrites url and title on every row whose url equals the old bookmark's, and returns how
     * many rows changed; 0 means no row had that url.
     */
    public static int updateBookmark(Context context, BrowserEntry oldBookmark, BrowserEntry newBookmark) {
        ContentValues values = new ContentValues();
        values.put(BrowserHistoryProvider.URL_COLUMN, newBookmark.getUrl());
        values.put(BrowserHistoryProvider.TITLE_COLUMN, newBookmark.getTitle());
        return context.getContentResolver().update(CONTENT_URI, values, BrowserHistoryProvider.URL_COLUMN + " = ?", new String[]{String.valueOf(oldBookmark.getUrl())});
    }
}
