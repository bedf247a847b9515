/*
 * Serves query and insert over three tables in an in-memory SQLite database created in onCreate;
 * getType returns null, and delete and update change nothing. The table a URI reaches is chosen
 * from its path segments, checking members, then playlists, then files. Members queries join files
 * to members and filter by the playlist id in the fourth segment. Queries under images, audio or
 * video add a media_type filter, while file and playlist paths add none.
 */
package com.belbefen.apps.chrome.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Test-only stand-in for Android's media store (Robolectric has none), registered under "media":
 * files, playlists and playlist members in an in-memory database, the caller's selection wrapped
 * in parentheses as MediaProvider's query builder does.
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so the data lasts only as long as this
        // provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, _data TEXT,"
                + " mime_type TEXT, media_type INTEGER, bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER,"
                + " date_taken INTEGER, duration INTEGER, album TEXT, album_id INTEGER, artist TEXT, artist_id INTEGER,"
                + " is_music INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE members (playlist_id INTEGER, audio_id INTEGER)");
        return true;
    }

    private static String table(List<String> path) {
        // members is tested before playlists because a playlist members path such as
        // external/audio/playlists/7/members contains both segments.
        return path.contains("members") ? "members" : path.contains("playlists") ? "playlists" : "files";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table(path));
        if (path.contains("members")) {
            // This replaces the table set above with the join, so member rows come back with their
            // file's columns.
            qb.setTables("files JOIN members ON files._id = audio_id");
            // For external/audio/playlists/7/members, segment 3 is 7.
            qb.appendWhere("playlist_id=" + path.get(3));
        } else if (!path.contains("playlists") && !path.get(1).equals("file")) {
            // images, audio and video are the media types 1, 2 and 3
            qb.appendWhere("media_type=" + Arrays.asList("", "images", "audio", "video").indexOf(path.get(1)));
        }
        // The builder's restriction is combined with the caller's selection using AND; projection,
        // arguments and sort order pass through unchanged, with no grouping.
        return qb.query(db, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row id from db.insert is appended to the request URI, so an insert into
        // external/audio/media returns that path plus the new id; a failed insert yields id -1.
        return ContentUris.withAppendedId(uri, db.insert(table(uri.getPathSegments()), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
