/*
 * Pages the videos of external storage, newest first, through MediaStore's video table and returns
 * them as MatrixCursor rows or Bundles. Its own projection and selection fields hide the parent's,
 * so the inherited query and filter helpers do not change what this class's queryBundles reads.
 * query rebuilds the selection from the search term or the caller's selection, then queryBundles
 * reads it along with the page and page-size URI parameters.
 */
package com.belbefen.apps.chrome.providers.image;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import androidx.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoProvider extends ImageVideoProvider {

    private String videoUriPrefix = "content://com.belbefen.apps.chrome.providers.local.video";
    private android.net.Uri videoContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * Read by position in queryBundles; _id sits at index 5 under the alias bucket_id and becomes
     * the last segment of each media ID.
     */
    private String[] projection = {
            MediaStore.Video.Media.TITLE + " as title",
            "null as description",
            MediaStore.Video.Media.DATA + " as thumbnail",
            MediaStore.Video.Media.DATA + " as _data",
            MediaStore.Video.Media.MIME_TYPE + " as mime_type",
            BaseColumns._ID + " as bucket_id",
            MediaStore.Video.Media.DURATION + " as duration",
    };
    /**
     * Default filter, matching any MIME type that starts with "video".
     */
    private String selection = MediaStore.Video.Media.MIME_TYPE + " LIKE 'video%'";
    private String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";

    @Override
    @Nullable
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        if (projection == null) {
            projection = METADATA_KEYS;
        }

        MatrixCursor cursor = new MatrixCursor(projection);
        // Reset first since the field keeps the last call's filter.
        this.selection = MediaStore.Video.Media.MIME_TYPE + " LIKE 'video%'";
        if (selectionArgs != null && selectionArgs[0] != null) {
            // Wraps the MIME filter in parentheses and doubles quotes in the term, e.g. "cat's"
            // matches titles containing cat's.
            this.selection = MediaStore.Video.Media.TITLE + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%' AND " +
                    "(" + this.selection + ")";
        }

        // A caller's selection overrides both the MIME filter and the search.
        if (!TextUtils.isEmpty(selection)) {
            this.selection = selection;
        }

        // queryBundles ignores this selection argument and reads the field set above.
        List<Bundle> mediaItems = queryBundles(uri, projection, selection, selectionArgs, sortOrder);
        if (mediaItems != null) {
            for (Bundle bundle : mediaItems) {
                ArrayList<String> row = new ArrayList<>();
                for (String item : projection) {
                    if (item.equals(MediaMetadataCompat.METADATA_KEY_DURATION)) {
                        row.add(String.valueOf(bundle.getLong(item)));
                    } else {
                        row.add(bundle.getString(item));
                    }
                }
                cursor.addRow(row);
            }
        }

        return cursor;
    }

    @Override
    public List<Bundle> queryBundles(Uri uri, String[] columns, String where, String[] whereArgs, String order) {
        Context context = getContext();
        String parentUri = uri.toString().substring(0, uri.toString().indexOf("?"));
        // Missing or non-numeric page parameters throw a NumberFormatException.
        int pageSize = Integer.parseInt(uri.getQueryParameter("android.media.browse.extra.PAGE_SIZE"));
        int page = Integer.parseInt(uri.getQueryParameter("android.media.browse.extra.PAGE"));
        String sortOrder;
        // e.g. page 3 with size 10 gives "date_added DESC limit 30,10".
        if (page > 0) {
            sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC limit " + (page * pageSize) + "," + pageSize;
        } else {
            sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC limit " + (pageSize);
        }


        ArrayList<Bundle> mediaItems = new ArrayList<>();
        // Queries only the video table, with this class's projection and selection.
        Cursor cursor = context.getContentResolver().query(videoContentUri, projection, selection, null, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Bundle item = new Bundle();
                item.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(parentUri).buildUpon().appendPath(cursor.getString(5)).toString());
                item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(0));
                item.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, cursor.getString(3));
                item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, cursor.getString(1));
                item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, cursor.getString(4));

                try {
                    // Best effort: a path that can't become a file URI leaves artwork unset.
                    item.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, Uri.fromFile(new File(cursor.getString(2))).toString());
                } catch (Exception e) {
                }

                // MediaStore stores the duration in milliseconds; query later turns it into a
                // string cell.
                item.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(6));
                mediaItems.add(item);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return mediaItems;
    }
}
