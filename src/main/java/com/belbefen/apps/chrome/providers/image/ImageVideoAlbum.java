/*
 * Lists the photo and video albums (MediaStore buckets) of external storage, or the items of one
 * album, as rows of a MatrixCursor. With an empty URI path it queries both media tables grouped by
 * bucket and turns each group into an album entry whose media ID ends in "bucket_id=<id>". With a
 * path, the first segment picks the bucket: applyBucketFilter sets the inherited selection, then
 * the parent's queryBundles pages through that bucket. albumSelection is a field that query
 * rewrites on each call before queryBundles reads it.
 */
package com.belbefen.apps.chrome.providers.image;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageVideoAlbum extends ImageVideoProvider {
    /**
     * Each album's media URI is this prefix followed by its bucket ID.
     */
    private String albumUriPrefix = "content://com.belbefen.apps.chrome.providers.local.imageVideoAlbum/";
    private android.net.Uri audioContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * queryBundles reads these columns by position (0 title, 1 description, 2 thumbnail path, 4
     * MIME type, 5 bucket ID), so the order must stay.
     */
    private String[] albumProjection = {
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " as title",
            "null as description",
            MediaStore.Images.Media.DATA + " as thumbnail",
            MediaStore.Images.Media.DATA + " as _data",
            MediaStore.Images.Media.MIME_TYPE + " as mime_type",
            MediaStore.Images.Media.BUCKET_ID + " as bucket_id",
    };

    // The resolver wraps the selection in parentheses; closing and reopening them appends a GROUP BY clause
    private String albumSelection = "1) GROUP BY 1,(2";
    /**
     * Sorting holds within each table only; the merged result lists all photo albums before all
     * video albums, and an album holding both appears twice.
     */
    private String albumSortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;

    @Override
    @Nullable
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // A null projection falls back to the inherited METADATA_KEYS columns.
        if (projection == null) {
            projection = METADATA_KEYS;
        }

        MatrixCursor cursor = new MatrixCursor(projection);
        List<Bundle> mediaItems;

        // No path means the album list; a path means the contents of the album named by its first
        // segment.
        if (TextUtils.isEmpty(uri.getPath())) {
            if (selectionArgs != null && selectionArgs[0] != null) {
                // The search term filters album names and doubled quotes keep it inside the SQL
                // literal, e.g. Bob's becomes Bob''s; the ") GROUP BY 1,(2" tail is kept.
                albumSelection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%') GROUP BY 1,(2";
            } else {
                // The field outlives the call, so an earlier search must be cleared here.
                albumSelection = "1) GROUP BY 1,(2";
            }
            mediaItems = queryBundles(uri, projection, selection, selectionArgs, sortOrder);
        } else {
            // The segment is read back decoded, e.g. "bucket_id=123", as made by queryBundles for
            // album IDs.
            applyBucketFilter(uri.getPathSegments().get(0), selectionArgs);
            // The parent's queryBundles reads the selection just set and needs the page and page
            // size query parameters.
            mediaItems = super.queryBundles(uri, projection, selection, selectionArgs, sortOrder);
        }

        if (mediaItems != null) {
            for (Bundle bundle : mediaItems) {
                ArrayList<String> row = new ArrayList<>();
                for (String item : projection) {
                    // Duration is the only long value; Bundle.getLong gives 0 when it is absent.
                    if (item.equals(MediaMetadataCompat.METADATA_KEY_DURATION)) {
                        row.add(String.valueOf(bundle.getLong(item)));
                    } else {
                        // Columns with no matching Bundle key become null cells.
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
        // Requires a '?' in the URI; album IDs hang off the URI without its query.
        String parentUri = uri.toString().substring(0, uri.toString().indexOf("?"));
        ArrayList<Bundle> mediaItems = new ArrayList<>();
        // The caller's columns, where and order arguments are not used; both tables share
        // albumProjection, albumSelection and albumSortOrder.
        Cursor photoCursor =
                context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, albumProjection, albumSelection, null, albumSortOrder);
        Cursor videoCursor =
                context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, albumProjection, albumSelection, null, albumSortOrder);

        // MergeCursor skips a null cursor, so a failed query on one table still lets the other be
        // read.
        MergeCursor cursor = new MergeCursor(new Cursor[]{photoCursor, videoCursor});

        if (cursor.moveToFirst()) {
            do {
                Bundle item = new Bundle();
                item.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(parentUri).buildUpon().appendPath("bucket_id=" + cursor.getString(5)).toString());
                item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(0));
                item.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, albumUriPrefix + cursor.getString(5));
                item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, cursor.getString(1));
                item.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, Uri.fromFile(new File(cursor.getString(2))).toString());
                item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, cursor.getString(4));
                mediaItems.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        if (videoCursor != null) {
            videoCursor.close();
        }

        return mediaItems;
    }
}
