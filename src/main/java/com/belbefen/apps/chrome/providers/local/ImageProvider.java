/*
 * Serves image folders and their contents as browse items built from MediaStore. query picks the
 * mode from the URI path. With no path, it stores a bucket filter in groupSelection and lists one
 * row per image bucket through this class's queryBundles. With a path, it treats the first segment
 * as a bucket id, stores an image-only filter through applySearchFilter, and lists that bucket's
 * files through the inherited paged queryBundles. Both lists are returned through toCursor.
 */
package com.belbefen.apps.chrome.providers.local;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaMetadata;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageProvider extends ImageVideoProvider {

	public String imageUriPrefix =
		"content://com.belbefen.apps.chrome.providers.local.imageProvider/";

	/**
	 * Column order here fixes the cursor indexes read below: 0 folder name, 1 a null description,
	 * 2 and 3 the file path, 4 MIME type, 5 bucket id.
	 */
	public String[] imageProjection = {
		MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " as title",
		"null as description",
		MediaStore.Images.Media.DATA + " as thumbnail",
		MediaStore.Images.Media.DATA + " as _data",
		MediaStore.Images.Media.MIME_TYPE + " as mime_type",
		MediaStore.Images.Media.BUCKET_ID + " as bucket_id"
	};

	// the closing and opening parentheses wrap the resolver's selection into a GROUP BY on the bucket
	public String groupSelection = "1) GROUP BY 1,(2";

	@Override
	public List<Bundle> queryBundles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A sort order of "SORT_NAME,SORT_ASCENDING" becomes "bucket_display_name ASC ". Any other
		// first token sorts by date taken, and any other second token sorts descending. Null sorts
		// by folder name ascending.
		String[] sortFields = (sortOrder == null) ? null :sortOrder.split(",");
		if(sortFields == null) {
			sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC";
		} else {
			StringBuilder order = new StringBuilder();
			if(sortFields[0].equals("SORT_NAME"))
				order.append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ");
			else
				order.append(MediaStore.Images.Media.DATE_TAKEN + " ");
			if(sortFields[1].equals("SORT_ASCENDING"))
				order.append("ASC ");
			else
				order.append("DESC ");
			sortOrder = order.toString();
		}
		// The incoming URI must carry a query string, because the text before the '?' is the base
		// every item ID is built on.
		String parentUri = uri.toString().substring(0, uri.toString().indexOf("?"));
		List<Bundle> items = new ArrayList<Bundle>();
		// The caller's projection and selection are not used here, so query must set
		// groupSelection before this runs.
		Cursor cur = getContext().getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							imageProjection,
							groupSelection,
							null,
							sortOrder);
		if(cur != null && cur.moveToFirst()) {
			do {
				Bundle bundle = new Bundle();
				// The ID segment keeps its bucket_id= prefix, which bucketSelection strips again
				// when that ID comes back as a path.
				Uri itemUri = Uri.parse(parentUri).buildUpon().appendPath("bucket_id=" + cur.getString(5)).build();
				bundle.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, itemUri.toString());
				bundle.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, cur.getString(0));
				bundle.putString(MediaMetadata.METADATA_KEY_MEDIA_URI, imageUriPrefix + cur.getString(5));
				bundle.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, cur.getString(1));
				bundle.putString(MediaMetadata.METADATA_KEY_ART_URI, Uri.fromFile(new File(cur.getString(2))).toString());
				bundle.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, cur.getString(4));
				items.add(bundle);
			} while(cur.moveToNext());
		}

		if(cur != null)
			cur.close();

		return items;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		List<Bundle> mediaList;
		if(TextUtils.isEmpty(uri.getPath())) {
			// A search for O'Neil sets groupSelection to bucket_display_name LIKE '%O''Neil%')
			// GROUP BY 1,(2. Without a term, the constant 1 keeps every bucket.
			if(selectionArgs != null && selectionArgs[0] != null)
				groupSelection =
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%') GROUP BY 1,(2";
			else
				groupSelection = "1) GROUP BY 1,(2";

			mediaList = queryBundles(uri, projection, selection, selectionArgs, sortOrder);
		} else {
			// applySearchFilter must run before super.queryBundles, because that method reads only
			// the stored selection field and ignores its own selection argument.
			selection = bucketSelection(uri.getPathSegments().get(0)) + " and media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
			applySearchFilter(selection, selectionArgs);
			mediaList = super.queryBundles(uri, projection, selection, selectionArgs, sortOrder);
		}

		return toCursor(mediaList);
	}

	/**
	 * Strips an optional bucket_id= prefix and quotes the rest with sqlEscapeString, so both
	 * bucket_id=42 and 42 give bucket_id='42'.
	 */
	private static String bucketSelection(String segment) {
		String prefix = "bucket_id=";
		String value = segment.startsWith(prefix) ? segment.substring(prefix.length()) : segment;
		return "bucket_id=" + DatabaseUtils.sqlEscapeString(value);
	}
}
