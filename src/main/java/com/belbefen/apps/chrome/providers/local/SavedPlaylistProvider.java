/*
 * Content provider for the playlist table of playlist.db, which also serves browse lists. A URI
 * with a query string goes through queryBundles and toCursor, while any other URI runs a plain
 * table query. queryBundles lists either all playlists, each with an entry count, or, when the URI
 * has a path, the entries of one playlist, read through the resolver from
 * SavedPlaylistMediaProvider by PLAYLIST_ID. processBundle adds display hints to a bundle.
 * Inserts, updates and deletes act on the table by selection and then notify observers.
 */
package com.belbefen.apps.chrome.providers.local;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.MediaMetadata;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.data.local.database.sqlite.helpers.PlaylistDbHelper;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.providers.AllScreenProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to a database of playlists. Each playlist has a name.
 */
public class SavedPlaylistProvider extends AllScreenProvider {

    public static final String DATABASE_NAME = "playlist.db";
    public static final int    DATABASE_VERSION = 1;
    public static final String AUTHORITY = "com.belbefen.apps.chrome.providers.local.playlist";
    public static final String TABLE_NAME = "playlist";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	/**
	 * Created in onCreate and opened lazily by the first read or write.
	 */
	public SQLiteOpenHelper dbHelper;

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleteCount = db.delete(TABLE_NAME, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return "vnd.android.cursor.dir/vnd.chrome.playlist";
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        ContentValues copy = (values != null)
            ? new ContentValues(values)
            : new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Re-inserting a row that clashes on a unique key replaces the old row. PLAYLIST_TITLE is
		// the null-column hack, so empty values still insert a row.
		long rowID = db.insertWithOnConflict(TABLE_NAME, "PLAYLIST_TITLE", copy, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowID < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        // Observers are notified on CONTENT_URI plus the new id, which is also the URI returned.
        Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }


    @Override
    public boolean onCreate() {
        dbHelper = new PlaylistDbHelper(this, getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// Any '?' routes the call to the Bundle path, which also needs the '?' to cut parentUri.
		if(uri.toString().contains("?"))
			return toCursor(queryBundles(uri, projection, selection, selectionArgs, sortOrder));

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String setExtras = uri.getQueryParameter("extras");
        qb.setTables(TABLE_NAME);
		// This plain path does not translate browse sort tokens. It passes the caller's sort to
		// SQL as is and defaults to newest first.
		if(TextUtils.isEmpty(sortOrder)) {
			sortOrder = "DATE_ADDED DESC";
		}
		// Any non-empty extras parameter groups the rows by setid.
		String groupBy = (!TextUtils.isEmpty(setExtras)) ? "setid" : null;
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

	@Override
	public List<Bundle> queryBundles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		List<Bundle> bundleList = new ArrayList<Bundle>();
		// Requires a query string, because the text before the '?' is the base for every item ID.
		String parentUri = uri.toString().substring(0, uri.toString().indexOf("?"));

		// A non-empty path means a single playlist, and its first segment is the id matched
		// against PLAYLIST_ID.
		if(!TextUtils.isEmpty(uri.getPath())) {
			// items of a single playlist, read from the media provider
			if(selectionArgs != null && selectionArgs[0] != null) {
				// Playlist 7 with the search term rock gives PLAYLIST_ID = '7' AND DISPLAY_TITLE
				// LIKE '%rock%', with single quotes doubled in both values. With no term, only the
				// id match remains.
				selection =
					"PLAYLIST_ID = '" + uri.getPathSegments().get((0)).replace("'", "''") + "' AND " +
					"DISPLAY_TITLE LIKE '%" + selectionArgs[0].replace("'", "''") + "%'";
			} else {
				selection =
					"PLAYLIST_ID = '" + uri.getPathSegments().get((0)).replace("'", "''") + "'";
			}
			// The media provider turns the sortOrder tokens into its own ORDER BY. No
			// selectionArgs are passed because the values are already written into the selection.
			Cursor cur = getContext().getContentResolver().query(SavedPlaylistMediaProvider.CONTENT_URI, projection,
																 selection, null, sortOrder);
			if(cur != null && cur.moveToFirst()) {		 
				do {
					Bundle bundle = new Bundle();
					// The column indexes below assume the order of the given projection, or the
					// media table's own order when the projection is null. The display title is
					// appended unencoded to form the item ID.
					Uri itemUri = Uri.parse(parentUri).buildUpon().appendEncodedPath(cur.getString(2)).build();
					bundle.putString(MediaMetadata.METADATA_KEY_MEDIA_ID,  itemUri.toString());
					bundle.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, cur.getString(2));
					bundle.putString(MediaMetadata.METADATA_KEY_MEDIA_URI, cur.getString(1));
					bundle.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, cur.getString(3));
					bundle.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, cur.getString(5));
					bundle.putString(MediaMetadata.METADATA_KEY_ART_URI, cur.getString(4));
					bundle.putLong(MediaMetadata.METADATA_KEY_DURATION, cur.getLong(8));
					bundleList.add(bundle);
				} while(cur.moveToNext());
			}

			if(cur != null)
				cur.close();
		} else {

			// Tokens map as in the media provider but onto PLAYLIST_TITLE or DATE_ADDED. Null
			// sorts by title ascending.
			String[] sortFields = (sortOrder == null) ? null :sortOrder.split(",");

			if(sortFields == null) {
				sortOrder = "PLAYLIST_TITLE ASC";
			} else {
				StringBuilder order = new StringBuilder();
				if(sortFields[0].equals("SORT_NAME"))
					order.append("PLAYLIST_TITLE ");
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
			if(TextUtils.isEmpty(sortOrder))
				sortOrder = null;
			String groupBy = (!TextUtils.isEmpty(setExtras)) ? "setid" : null;
			// A search term filters playlists by title, with quotes doubled. Without a term, every
			// playlist is returned.
			if(selectionArgs != null && selectionArgs[0] != null) {
				selection =
					"PLAYLIST_TITLE LIKE '%" + selectionArgs[0].replace("'", "''") + "%'";
			} else {
				selection = null;
			}
			Cursor cur = qb.query(dbHelper.getReadableDatabase(), projection, selection,
								 null, groupBy, null, sortOrder, null);
			if(cur != null && cur.moveToFirst()) {
				do {
					Bundle bundle = new Bundle();
					// MEDIA_ID and MEDIA_URI are both set to the base URI plus the playlist _id.
					Uri itemUri = Uri.parse(parentUri).buildUpon().appendPath(
						cur.getString(cur.getColumnIndex("_id"))).build();
					bundle.putString(MediaMetadata.METADATA_KEY_MEDIA_ID,  itemUri.toString());
					bundle.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
									 cur.getString(cur.getColumnIndex("PLAYLIST_TITLE")));
					itemUri = Uri.parse(parentUri).buildUpon().appendPath(
						cur.getString(cur.getColumnIndex("_id"))).build();

					bundle.putString(MediaMetadata.METADATA_KEY_MEDIA_URI,itemUri.toString());
					
					// number of media items in this playlist
					String countSelection = "PLAYLIST_ID = " + cur.getString(0);
					// Column 0 is taken as the playlist id here, which costs one extra resolver
					// query per playlist row.
					Cursor members = getContext().getContentResolver().query(
						SavedPlaylistMediaProvider.CONTENT_URI,
						null, countSelection, null, null);

					// The count and the items string are joined with no separator, for example 3
					// directly followed by that string. A null or empty cursor shows 0.
					if(members != null && members.getCount() > 0) {
						bundle.putString(
							MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION,
							String.format("%s%s", Integer.valueOf(members.getCount()).toString(),
										  getContext().getString(R.string.items)));
					} else {
						bundle.putString(
							MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION,
							String.format("%s%s", Integer.valueOf(0).toString(),
										  getContext().getString(R.string.items)));
					}
					
					// Each count cursor is closed before the loop moves to the next playlist.
					if(members != null)
						members.close();
					bundleList.add(bundle);
				} while(cur.moveToNext());
			}

			if(cur != null)
				cur.close();
		}
		return bundleList;
	}

	@Override
	public Bundle processBundle(Bundle bundle) {
		// PLACEHOLDER gets the queue drawable, and DESCRIPTION gets the name of the metadata key
		// to read text from, not the text itself. Both context-menu flags are set true. The same
		// bundle is changed in place and returned.
		bundle.putInt("PLACEHOLDER", R.drawable.queue);
		bundle.putString("DESCRIPTION", MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION);
		bundle.putBoolean("CONTEXT_MENU_OPTION_DELETE", true);
		bundle.putBoolean("CONTEXT_MENU_SHOW", true);
		return bundle;
	}
}
