/*
 * Content provider over the media table of media.db, which holds the entries of saved playlists.
 * Writes go straight to the table using the caller's selection, whatever the URI path. Each write
 * calls notifyChange, so cursors registered through setNotificationUri in query reload. query
 * translates the browse sort tokens into column names before running the table query.
 */
package com.belbefen.apps.chrome.providers.local;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.data.local.database.sqlite.helpers.MediaDbHelper;

/**
 * Provides access to a database of the media items stored in saved playlists.
 */
public class SavedPlaylistMediaProvider extends ContentProvider{

    public static final String DATABASE_NAME = "media.db";
    public static final int    DATABASE_VERSION = 1;
    public static final String AUTHORITY = "com.belbefen.apps.chrome.providers.local.playlist.media";
    public static final String TABLE_NAME = "media";
    public static final int    TABLE_VERSION = 1;
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * Created in onCreate. The helper opens the database lazily, on the first getReadableDatabase
     * or getWritableDatabase call.
     */
    public SQLiteOpenHelper dbHelper;

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleteCount = db.delete(TABLE_NAME, selection, selectionArgs);
        // Observers are notified on the URI the caller passed, not on any per-row URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Every URI reports the same directory type, since no single-row path is recognised.
        return "vnd.android.cursor.dir/vnd.chrome.media";
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Null values still become an empty row. DISPLAY_TITLE serves as the null-column hack
        // SQLite needs to insert a row with no values.
        ContentValues copy = (values != null)
            ? new ContentValues(values)
            : new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// CONFLICT_REPLACE deletes any row that clashes on a unique or primary key and inserts
		// this one, so re-adding an entry replaces it instead of failing.
		long rowID = db.insertWithOnConflict(TABLE_NAME, "DISPLAY_TITLE", copy, SQLiteDatabase.CONFLICT_REPLACE);
        // A row id of -1 means the insert failed. It is reported as an SQLException instead of
        // returning null.
        if (rowID < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        // The URI that is returned and notified is CONTENT_URI plus the new row id, not the URI
        // the caller passed.
        Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }


    @Override
    public boolean onCreate() {
        dbHelper = new MediaDbHelper(this, getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// "SORT_NAME,SORT_ASCENDING" becomes "DISPLAY_TITLE ASC ". Any other first token orders by
		// DATE_ADDED, and any other second token orders descending. Null orders by title
		// ascending.
		String[] sortFields = (sortOrder == null) ? null :sortOrder.split(",");

		if(sortFields == null) {
			sortOrder = "DISPLAY_TITLE ASC";
		} else {
			StringBuilder order = new StringBuilder();
			if(sortFields[0].equals("SORT_NAME"))
				order.append("DISPLAY_TITLE ");
			else
				order.append("DATE_ADDED ");
			if(sortFields[1].equals("SORT_ASCENDING"))
				order.append("ASC ");
			else
				order.append("DESC ");
			sortOrder = order.toString();
		}

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String setExtras = uri.getQueryParameter("extras");
        qb.setTables(TABLE_NAME);
		String groupBy = null;
		if(TextUtils.isEmpty(sortOrder))
			sortOrder = null;
		// Any non-empty extras query parameter collapses the rows to one per setid.
		groupBy = (!TextUtils.isEmpty(setExtras)) ? "setid" : null;
        Cursor cursor = qb.query(dbHelper.getReadableDatabase(), projection, selection,
							selectionArgs, groupBy, null, sortOrder, null);
        if (cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }


    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int updateCount = db.update(TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return updateCount;
    }
}
