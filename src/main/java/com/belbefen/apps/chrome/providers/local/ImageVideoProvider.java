/*
 * Base for the image and video providers that lists single media files from the MediaStore Files
 * table as browse Bundles, one page at a time. Subclasses call applySearchFilter to store a WHERE
 * clause in the selection field, then call queryBundles. queryBundles reads that field rather than
 * its own selection argument, so the two calls must happen in that order on the same instance.
 */
package com.belbefen.apps.chrome.providers.local;

import android.database.Cursor;
import android.media.MediaMetadata;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.belbefen.apps.chrome.providers.AllScreenProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ImageVideoProvider extends AllScreenProvider {
	public String baseUri =
		"content://com.belbefen.apps.chrome.providers.local.imageVideo";

	/**
	 * This table holds every media type, so the stored selection needs a media_type term to keep a
	 * single kind.
	 */
	public Uri filesUri = MediaStore.Files.getContentUri("external");
	/**
	 * Indexes read below: 0 title, 1 description, 2 and 3 file path, 4 MIME type, 5 row id, 6
	 * duration.
	 */
	public String[] mediaProjection = {
		MediaStore.Files.FileColumns.TITLE + " as title",
		"description as description",
		MediaStore.Files.FileColumns.DATA + " as thumbnail",
		MediaStore.Files.FileColumns.DATA + " as _data",
		MediaStore.Files.FileColumns.MIME_TYPE + " as mime_type",
		MediaStore.Files.FileColumns._ID + " as _id",
		"duration as duration"
	};

	public String selection = null;

	@Override
	public List<Bundle> queryBundles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Both page parameters must be present and numeric, because they are parsed and then
		// spliced into the ORDER BY as a LIMIT clause.
		String pageSize = uri.getQueryParameter("android.media.browse.extra.PAGE_SIZE");
		String page = uri.getQueryParameter("android.media.browse.extra.PAGE");
		String[] sortFields = (sortOrder == null) ? null :sortOrder.split(",");
		int pg = Integer.parseInt(page);
		if(sortFields == null) {
			StringBuilder order = new StringBuilder();
			order.append(MediaStore.Files.FileColumns.TITLE + " ASC ");
			// Page 2 with page size 20 gives "title ASC limit 40,20". Page 0 gives "limit 20" with
			// no offset.
			if(pg > 0)
				order.append("limit " + (pg * Integer.parseInt(pageSize)) + "," + pageSize);
			else
				order.append("limit " + pageSize);
			sortOrder = order.toString();
		} else {
			StringBuilder order = new StringBuilder();
			if(sortFields[0].equals("SORT_NAME"))
				order.append(MediaStore.Files.FileColumns.TITLE + " ");
			else
				order.append(MediaStore.Files.FileColumns.DATE_ADDED + " ");
			if(sortFields[1].equals("SORT_ASCENDING"))
				order.append("ASC ");
			else
				order.append("DESC ");
			if(pg > 0)
				order.append("limit " + (pg * Integer.parseInt(pageSize)) + "," + pageSize);
			else
				order.append("limit " + pageSize);
			sortOrder = order.toString();
		}
		String parentUri = uri.toString().substring(0, uri.toString().indexOf("?"));
		List<Bundle> items = new ArrayList<Bundle>();
		Cursor cur = getContext().getContentResolver().query(
							filesUri,
							mediaProjection,
							this.selection,
							null,
							sortOrder);
		if(cur != null && cur.moveToFirst()) {
			do {
				Bundle bundle = new Bundle();
				// Each item ID is the base URI plus the row id, while the media URI is the raw
				// file path from column 3.
				Uri itemUri = Uri.parse(parentUri).buildUpon().appendPath(cur.getString(5)).build();
				bundle.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, itemUri.toString());
				bundle.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, cur.getString(0));
				bundle.putString(MediaMetadata.METADATA_KEY_MEDIA_URI, cur.getString(3));
				bundle.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, cur.getString(1));
				bundle.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, cur.getString(4));
				// new File(null) throws, so a row with no path simply gets no art URI and is still
				// listed.
				try {
					bundle.putString(MediaMetadata.METADATA_KEY_ART_URI, Uri.fromFile(new File(cur.getString(2))).toString());
				} catch (Exception e) {}
				bundle.putLong(MediaMetadata.METADATA_KEY_DURATION, cur.getLong(6));
				items.add(bundle);
			} while(cur.moveToNext());
		}

		if(cur != null)
			cur.close();

		return items;
	}

	/**
	 * A term such as cat gives title LIKE '%cat%' AND (the given selection), with single quotes
	 * doubled. Without a term, the selection is stored unchanged.
	 */
	public void applySearchFilter(String selection, String[] selectionArgs) {
		if(selectionArgs != null && selectionArgs[0] != null)
			this.selection = MediaStore.Files.FileColumns.TITLE + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%'" + " AND (" + selection + ")";
		else
			this.selection = selection;
	}
}
