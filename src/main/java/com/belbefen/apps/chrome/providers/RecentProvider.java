/*
 * Serves recent entries from the history provider as media-browser bundles and as a cursor.
 * `query` turns an optional title search term into a LIKE filter. `queryBundles` then reads the
 * history rows in the order chosen by a "field,direction" string and copies columns at fixed
 * positions into MediaMetadataCompat keys, and the inherited `toCursor` wraps the list.
 * `parseBundle` separately rebuilds a bundle from a JSON string and gives it an id under
 * `contentUri`.
 */
package com.belbefen.apps.chrome.providers;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbefen.apps.chrome.utils.Logger;

import com.belbefen.apps.chrome.model.HistoryProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class RecentProvider extends AllScreenProvider {
	/**
	 * Base for the media ids built by both `queryBundles` and `parseBundle`.
	 */
	public String contentUri = "content://com.belbefen.apps.chrome.providers.local.recent";

	@Override
	public List<Bundle> queryBundles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String orderBy;
		String[] sort;

		sort = sortOrder==null ? null : sortOrder.split(",");

		// A null sort order lists newest first. Otherwise "SORT_NAME,SORT_ASCENDING" gives
		// "DISPLAY_TITLE ASC ", while any other field gives DATE_ADDED and any other direction
		// gives DESC.
		if (sort == null) {
			orderBy = "DATE_ADDED DESC";
		} else {
			orderBy = (sort[0].equals("SORT_NAME") ? "DISPLAY_TITLE " : "DATE_ADDED ") +
					(sort[1].equals("SORT_ASCENDING") ? "ASC " : "DESC ");
		}

		ArrayList<Bundle> medias;
		Cursor cursor;

		medias = new ArrayList<>();
		// The passed-in uri is not used; rows always come from the history provider, read by fixed
		// column index, so the projection must keep those positions.
		cursor = getContext().getContentResolver().query(HistoryProvider.CONTENT_URI, projection, selection, selectionArgs, orderBy);

		// A null or empty cursor yields an empty list, not null.
		if (cursor!=null && cursor.moveToFirst()) {
			do {
				Bundle media;

				media = new Bundle();

				// The media id appends the title column (index 2) as one path segment, its reserved
				// characters escaped.
				media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(contentUri).buildUpon().appendPath(cursor.getString(2)).toString());

				media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(2));
				media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, cursor.getString(1));
				media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, cursor.getString(3));
				media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, cursor.getString(5));
				media.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, cursor.getString(4));
				media.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(8));
				media.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, cursor.getLong(9));
				medias.add(media);
			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}

		return medias;
	}



	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		String filter;
		String[] filterArgs;

		filter = null;
		filterArgs = null;

		// Only the first argument is used, wrapped so it matches anywhere in the title, e.g.
		// "rock" becomes "%rock%"; the caller's selection string is replaced.
		if (selectionArgs!=null && selectionArgs[0]!=null) {
			filter = "DISPLAY_TITLE LIKE ?";
			filterArgs = new String[]{"%" + selectionArgs[0] + "%"};
		}

		return toCursor(queryBundles(uri, projection, filter, filterArgs, sortOrder));
	}

	/**
	 * On bad JSON the exception is logged and the bundle is returned with whatever keys were added
	 * before the failure, and without a media id.
	 */
	public Bundle parseBundle(String media, int id){
		Bundle bundle;

		bundle = new Bundle();

		try {
			JSONObject json;
			Iterator<String> keys;

			json = new JSONObject(media);

			for (keys = json.keys(); keys.hasNext(); ){
				String key;

				key = keys.next();

				// Only duration and track number are stored as longs; every other key is stored as
				// a string.
				if (key.equals(MediaMetadataCompat.METADATA_KEY_DURATION) || key.equals(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)) {
					bundle.putLong(key, json.getLong(key));
				} else {
					bundle.putString(key, json.getString(key));
				}
			}

			// Set after the JSON keys, so it overrides any media id in the JSON; id 7 gives
			// contentUri + "/7".
			bundle.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(contentUri).buildUpon().appendPath(String.valueOf(id)).toString());
		} catch (Exception e) {
			Logger.logException(e);
		}

		return bundle;
	}
}
