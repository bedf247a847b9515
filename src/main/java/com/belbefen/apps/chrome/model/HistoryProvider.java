/*
 * Stores playback history in the history table of history.db through a ContentProvider whose
 * helper is created in onCreate. recordPlayback turns media metadata from a Bundle into a row and
 * inserts it through the resolver, first reading any stored play position for the same title via
 * getPlayPosition. insert replaces rows that hit a unique constraint, then trims the table to its
 * 1000 newest rows. The other methods use the URI only for notification and, in query, its extras
 * parameter, so they act on the whole table.
 */
package com.belbefen.apps.chrome.model;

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
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import lib.player.core.base.data.HistoryDatabaseHelper;

public class HistoryProvider extends ContentProvider {
    public static final String AUTHORITY = "com.belbefen.apps.chrome.providers.history";
    public static final Uri CONTENT_URI = Uri.parse("content://com.belbefen.apps.chrome.providers.history/history");
    public static final String DATABASE_NAME = "history.db";
    public static final int DATABASE_VERSION = 10;
    public static final String TABLE_NAME = "history";

    public SQLiteOpenHelper databaseHelper;

    public HistoryProvider() {
    }

    public static long getPlayPosition(Context context, String title) {
        // Stays 0 when nothing matches, the cursor is null or any call throws.
        long position = 0;
        try {
            // No sort order is given, so when this provider serves CONTENT_URI its DATE_ADDED DESC
            // default makes the first row the most recent entry for that title.
            Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[]{"PLAY_POSITION"}, "DISPLAY_TITLE=?", new String[]{title}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    position = cursor.getLong(cursor.getColumnIndex("PLAY_POSITION"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }

    public static void recordPlayback(Context context, Bundle bundle) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("MEDIA_URI", bundle.getString("android.media.metadata.MEDIA_URI"));
            contentValues.put("DISPLAY_TITLE", bundle.getString("android.media.metadata.DISPLAY_TITLE"));
            contentValues.put("DISPLAY_DESCRIPTION", bundle.getString("android.media.metadata.DISPLAY_DESCRIPTION"));
            contentValues.put("ART_URI", bundle.getString("android.media.metadata.ART_URI"));
            contentValues.put("DISPLAY_SUBTITLE", bundle.getString("android.media.metadata.DISPLAY_SUBTITLE"));
            contentValues.put("MEDIA_ID", bundle.getString("android.media.metadata.MEDIA_ID"));
            // getLong returns 0 for a missing key, so an absent duration is stored as 0.
            contentValues.put("DURATION", Long.valueOf(bundle.getLong("android.media.metadata.DURATION")));
            contentValues.put("DATE_ADDED", Long.valueOf(System.currentTimeMillis()));
            // The DISC_NUMBER slot carries the play position: 90000 is stored as is, while 0 or a
            // missing key falls back to the position already stored for this title, read before
            // the new row is inserted.
            if (bundle.getLong("android.media.metadata.DISC_NUMBER") > 0) {
                contentValues.put("PLAY_POSITION", Long.valueOf(bundle.getLong("android.media.metadata.DISC_NUMBER")));
            } else {
                contentValues.put("PLAY_POSITION", Long.valueOf(getPlayPosition(context, bundle.getString("android.media.metadata.DISPLAY_TITLE"))));
            }
            context.getContentResolver().insert(CONTENT_URI, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Keeps only the 1000 most recent entries.
    public void clearOldHistory() {
        try {
            // LIMIT -1 removes the upper bound, so the subquery picks every row after the 1000
            // newest; with 1005 rows the 5 oldest by DATE_ADDED are deleted. RuntimeExceptions are
            // swallowed so a failed trim does not fail the insert.
            getContext().getContentResolver().delete(CONTENT_URI, "_id IN  (SELECT _id FROM history ORDER BY DATE_ADDED DESC LIMIT -1 OFFSET 1000)", null);
        } catch (RuntimeException e) {
        }
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Selection and its arguments go straight to SQLite; the URI only picks whom to notify.
        int count = this.databaseHelper.getWritableDatabase().delete("history", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return "vnd.android.cursor.dir/vnd.chrome.history";
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        ContentValues valuesCopy;
        if (values != null) {
            valuesCopy = new ContentValues(values);
        } else {
            // A null map becomes empty, and the MEDIA_URI null-column hack then lets SQLite insert
            // a row with only that column set to NULL.
            valuesCopy = new ContentValues();
        }
        // With CONFLICT_REPLACE a row hitting a unique constraint replaces the
        // existing one; MEDIA_URI is the null-column hack for empty values.
        long rowId = this.databaseHelper.getWritableDatabase().insertWithOnConflict("history", "MEDIA_URI", valuesCopy, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on failure, which ends in the SQLException below.
        if (rowId >= 0) {
            Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            // Trimming runs after each successful insert and before observers hear of the new row.
            clearOldHistory();
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens, creates or upgrades history.db only on the first
        // getReadableDatabase or getWritableDatabase call, comparing the stored version with
        // DATABASE_VERSION.
        this.databaseHelper = new HistoryDatabaseHelper(this, getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Any non-empty extras parameter makes the query group rows by the setid column.
        String extras = uri.getQueryParameter("extras");
        queryBuilder.setTables(TABLE_NAME);
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "DATE_ADDED DESC";
        }
        Cursor cursor = queryBuilder.query(this.databaseHelper.getReadableDatabase(), projection, selection, selectionArgs, !TextUtils.isEmpty(extras) ? MoviesProvider.MoviesColumns.COLUMN_SET_ID : null, null, sortOrder, null);
        if (cursor != null) {
            // Lets the cursor see the notifyChange calls that the write methods make for this URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = this.databaseHelper.getWritableDatabase().update("history", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
