/*
 * Serves music tracks from the device media store as pages of metadata bundles, which the parent's
 * toCursor turns into a cursor. query writes the WHERE clause into the selection field, and
 * queryBundles reads that field, the projection field and mediaUri instead of its own arguments,
 * so those fields must be set before it runs. Paging and sorting come from the page and page-size
 * query parameters plus a comma-separated sort string. Subclasses retarget the same fields through
 * applySelection or setSource and then reuse queryBundles.
 */
package com.belbefen.apps.chrome.providers.audio;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbefen.apps.chrome.utils.MediaFileUtils;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.providers.AllScreenProvider;

import java.util.ArrayList;
import java.util.List;

public class AllAudioProvider extends AllScreenProvider {
    public String uriPrefix = "content://com.belbefen.apps.chrome.providers.local.allAudio/";
    public Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * queryBundles reads columns by position: 0 title, 1 album, 2 album id, 3 file path, 4 MIME
     * type, 5 row id, 6 duration; a projection passed to setSource must keep this order.
     */
    public String[] projection = new String[]{MediaStore.Audio.Media.TITLE + " as " + MediaStore.MediaColumns.TITLE,
            MediaStore.Audio.Media.ALBUM + " as description",
            MediaStore.Audio.Media.ALBUM_ID + " as thumbnail",
            MediaStore.Audio.Media.DATA + " as " + MediaStore.MediaColumns.DATA ,
            MediaStore.Audio.Media.MIME_TYPE + " as " + MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Audio.Media._ID + " as " + MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DURATION + " as " + MediaStore.MediaColumns.DURATION};
    public String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

    @Override
    public Bundle processBundle(Bundle bundle) {
        bundle.putInt("PLACEHOLDER",R.drawable.ic_music);
        return bundle;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Resetting first keeps a search from an earlier call out of this one.
        this.selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        if(selectionArgs!=null && selectionArgs[0] != null){
            // quotes are doubled so the search text stays inside the LIKE literal
            this.selection = MediaStore.MediaColumns.TITLE+" LIKE '%" + selectionArgs[0].replace("'", "''") + "%' AND "+"(" + this.selection + ")";
        } else {
            this.selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        }
        // A non-empty caller selection replaces the built filter, search text included.
        if(!TextUtils.isEmpty(selection)){
            this.selection = selection;
        }
        // queryBundles ignores the selection passed here; only the field decides which rows come
        // back.
        return toCursor(queryBundles(uri, projection, selection, selectionArgs,sortOrder));
    }

    @Override
    public List<Bundle> queryBundles(Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The URI must carry a query string with numeric page and page-size parameters: without a
        // "?" indexOf gives -1 and substring throws, and a missing value makes parseInt throw.
        String uriPrefixRooted = Uri.parse(uri.toString().substring(0,uri.toString().indexOf("?"))).toString();
        String pageSize = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE);
        String page = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE);
        String newSortOrder;
        String[] order = sortOrder == null ? null : sortOrder.split(",");
        int intPage = Integer.parseInt(page);
        int intPageSize = Integer.parseInt(pageSize);
        if(order==null) {
            if(intPage>0){
                // The LIMIT rides on the sort text placed after ORDER BY: page 2 with size 20
                // gives "title ASC limit 40,20", skipping 40 rows and returning the next 20.
                newSortOrder = MediaStore.MediaColumns.TITLE + " ASC limit " + intPage * intPageSize + "," + intPageSize;
            } else {
                newSortOrder = MediaStore.MediaColumns.TITLE + " ASC limit " + intPageSize;
            }
        } else {
            // The sort string needs two comma-separated parts: "SORT_NAME,SORT_ASCENDING" sorts by
            // title ascending, any other first part sorts by date added, and any other second part
            // sorts descending.
            String column = order[0].equals("SORT_NAME") ? MediaStore.MediaColumns.TITLE + " " : MediaStore.MediaColumns.DATE_ADDED + " ";
            String direction = order[1].equals("SORT_ASCENDING") ? "ASC " : "DESC ";
            newSortOrder = column + direction;
            if(intPage>0){
                newSortOrder = newSortOrder + "limit " + intPage * intPageSize + "," + intPageSize;
            } else {
                newSortOrder = newSortOrder + "limit " +  intPageSize;
            }
        }

        List<Bundle> result = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(mediaUri, this.projection, this.selection, null, newSortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Bundle media = new Bundle();
                // The media id is the base URI plus the row id as a last path segment; the
                // subtitle below carries the MIME type.
                media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(uriPrefixRooted).buildUpon().appendPath(cursor.getString(5)).toString());
                media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(0));
                media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, cursor.getString(3));
                media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, cursor.getString(1));
                media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, cursor.getString(4));
                media.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, MediaFileUtils.getAlbumArtUri(getContext(),cursor.getLong(2)));
                media.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,cursor.getLong(6));
                result.add(media);
            } while (cursor.moveToNext());
        }
        if(cursor != null){
            cursor.close();
        }
        return result;
    }

    /**
     * With search text the title filter wraps the current selection field and append goes unused;
     * without it, append becomes the whole selection.
     */
    public void applySelection(String append, String[] selectionArgs) {
        if(selectionArgs!=null && selectionArgs[0] != null){
            this.selection = MediaStore.MediaColumns.TITLE+" LIKE '%" + selectionArgs[0].replace("'", "''") + "%' AND "+"(" + selection + ")";
        } else {
            this.selection = append;
        }
    }

    /**
     * Retargets the parent's queryBundles at another table; without search text the filter resets
     * to music-only, and with it the title filter wraps the current selection.
     */
    public void setSource(Uri uri, String[] projection, String[] selectionArgs) {
        this.projection = projection;
        this.mediaUri = uri;
        if(selectionArgs!=null && selectionArgs[0] != null){
            this.selection = MediaStore.MediaColumns.TITLE+" LIKE '%" + selectionArgs[0].replace("'", "''") + "%' AND "+"(" + this.selection + ")";
        } else {
            this.selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        }
    }
}
