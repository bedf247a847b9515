/*
 * Pages images and videos from the MediaStore files table, newest first, and returns them as
 * MatrixCursor rows or Bundles. query builds the SQL selection in the selection field, and
 * queryBundles reads that field and not its own arguments, so the field must be set before each
 * queryBundles call. Subclasses and callers set it through applyBucketFilter for one bucket or
 * configureQuery for another table and columns. Paging comes from the page and page-size query
 * parameters of the URI, turned into an SQL limit.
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

import com.belbefen.apps.chrome.providers.AllScreenProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageVideoProvider extends AllScreenProvider {

    private String imageUriPrefix = "content://com.belbefen.apps.chrome.providers.local.imageVideo";
    /**
     * Source table for queryBundles; configureQuery can replace it.
     */
    private Uri filesUri = MediaStore.Files.getContentUri("external");

    /**
     * queryBundles reads these by position (0 title, 1 description, 2 thumbnail path, 3 data path,
     * 4 MIME type, 5 _id, 6 duration), and a projection passed to configureQuery must keep that
     * order.
     */
    private String[] projection = {
            MediaStore.Files.FileColumns.TITLE + " as title",
            "description as description",
            MediaStore.MediaColumns.DATA + " as thumbnail",
            MediaStore.MediaColumns.DATA + " as _data",
            MediaStore.Files.FileColumns.MIME_TYPE + " as mime_type",
            BaseColumns._ID + " as _id",
            "duration as duration",
    };
    /**
     * Expands to "media_type=1 OR media_type=3", the image and video media types.
     */
    private static final String IMAGE_OR_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
            " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    private String selection = IMAGE_OR_VIDEO;

    @Override
    @Nullable
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        if (projection == null) {
            projection = METADATA_KEYS;
        }

        MatrixCursor cursor = new MatrixCursor(projection);
        // Reset first because the field keeps the previous call's filter.
        this.selection = IMAGE_OR_VIDEO;
        if (selectionArgs != null && selectionArgs[0] != null) {
            // The parentheses keep the OR from binding only to the LIKE; doubled quotes keep the
            // term inside the literal.
            this.selection = MediaStore.Files.FileColumns.TITLE + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%' AND " +

                    "(" + this.selection + ")";
        }

        // A selection from the caller replaces everything, search filter included.
        if (!TextUtils.isEmpty(selection)) {
            this.selection = selection;
        }

        // The selection argument is passed on but queryBundles uses this.selection.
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
        // Both parameters must be present and numeric, or parseInt throws a NumberFormatException.
        int pageSize = Integer.parseInt(uri.getQueryParameter("android.media.browse.extra.PAGE_SIZE"));
        int page = Integer.parseInt(uri.getQueryParameter("android.media.browse.extra.PAGE"));
        String sortOrder;
        if (page > 0) {
            // e.g. page 2 with size 20 gives "date_added DESC limit 40,20", skipping the first 40
            // rows.
            sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC limit " + (page * pageSize) + "," + pageSize;
        } else {
            // Page 0, or any value below it, gives just the first pageSize rows.
            sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC limit " + (pageSize);
        }

        // Requires a '?' in the URI; item IDs are its part before the query.
        String parentUri = uri.toString().substring(0, uri.toString().indexOf("?"));
        ArrayList<Bundle> mediaItems = new ArrayList<>();
        // Uses the fields projection and selection, not the columns and where arguments.
        Cursor cursor = context.getContentResolver().query(filesUri, projection, selection, null, sortOrder);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Bundle item = new Bundle();
                item.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(parentUri).buildUpon().appendPath(cursor.getString(5)).toString());
                item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(0));
                // The file path on storage serves as the media URI.
                item.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, cursor.getString(3));
                item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, cursor.getString(1));
                item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, cursor.getString(4));

                // Best effort: when the path can't be made into a file URI the artwork key is left
                // unset.
                try {
                    item.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, Uri.fromFile(new File(cursor.getString(2))).toString());
                } catch (Exception e) {
                }

                item.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(6));
                mediaItems.add(item);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return mediaItems;
    }


    /**
     * Limits the selection to one bucket, still images and videos only, with the search term when
     * given; query does not call this, so it is meant to be set right before queryBundles.
     */
    public void applyBucketFilter(String bucketId, String[] selectionArgs) {
        if (selectionArgs != null && selectionArgs[0] != null) {
            selection = MediaStore.Files.FileColumns.TITLE + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%' AND " +
                    "(" + bucketClause(bucketId) + " and (" + IMAGE_OR_VIDEO + "))";
        } else {
            // Same clause as the search branch without the title filter.
            selection = bucketClause(bucketId) + " and (" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                    " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        }
    }

    /**
     * Accepts "bucket_id=123" or "123" and gives "bucket_id=123"; parsing as long keeps only a
     * number in the SQL and throws a NumberFormatException for anything else.
     */
    private static String bucketClause(String bucketId) {
        String column = MediaStore.Images.Media.BUCKET_ID;
        String value = bucketId.startsWith(column + "=") ? bucketId.substring(column.length() + 1) : bucketId;
        return column + "=" + Long.parseLong(value.trim());
    }

    /**
     * Points queryBundles at another table and column set; the search branch wraps whatever
     * selection is current, while no search resets it to images and videos.
     */
    public void configureQuery(Uri uri, String[] projection, String[] selectionArgs) {
        this.projection = projection;
        this.filesUri = uri;
        if (selectionArgs != null && selectionArgs[0] != null) {
            this.selection = MediaStore.Audio.Media.TITLE + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%' AND " +

                    "(" + selection + ")";
        } else {
            selection = IMAGE_OR_VIDEO;
        }
    }
}
