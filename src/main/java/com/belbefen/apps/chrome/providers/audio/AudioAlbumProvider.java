/*
 * Lists albums by grouping the media store's audio rows, and for a path holding an album id lists
 * that album's tracks through the parent's track listing. An empty path fills albumSelection and
 * runs this class's queryBundles, giving one bundle per album whose media id ends in an
 * "album_id=N" segment. A request carrying that segment is parsed back into an album-id clause,
 * stored by applySelection in the inherited selection field, and answered by the parent's
 * queryBundles. Each query rewrites the fields that the queryBundles methods read, so query must
 * run before them.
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

import java.util.ArrayList;
import java.util.List;

public class AudioAlbumProvider extends AllAudioProvider {
    public String albumUriPrefix = "content://com.belbefen.apps.chrome.providers.local.audioAlbum/";
    public Uri albumUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Keeps the parent's seven-position order, but the album name fills title and description and
     * the album id fills the id position, so each row stands for an album.
     */
    public String[] albumProjection = new String[]{MediaStore.Audio.Media.ALBUM + " as " + MediaStore.MediaColumns.TITLE,
            MediaStore.Audio.Media.ALBUM + " as description",
            MediaStore.Audio.Media.ALBUM_ID + " as thumbnail",
            MediaStore.Audio.Media.DATA + " as " + MediaStore.MediaColumns.DATA ,
            MediaStore.Audio.Media.MIME_TYPE + " as " + MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Audio.Media.ALBUM_ID + " as " + MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DURATION + " as " + MediaStore.MediaColumns.DURATION};
    // closes the parenthesis the media provider puts around the selection so a GROUP BY can follow
    public String albumSelection = "1) GROUP BY 1,(2";


    @Override
    public Bundle processBundle(Bundle bundle) {
        // A root URI with an empty path gets the album placeholder; an album's track list gets the
        // music icon.
        if(TextUtils.isEmpty(Uri.parse(bundle.getString("URI")).getPath())){
            bundle.putInt("PLACEHOLDER",R.drawable.album_placeholder);
        } else {
            bundle.putInt("PLACEHOLDER",R.drawable.ic_music);
        }
        return bundle;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        List<Bundle> list;
        if(TextUtils.isEmpty(uri.getPath())){
            // With search text the clause becomes "album LIKE '%x%') GROUP BY (2", grouping on
            // position 2, the album name; the default groups on positions 1 and 2, which are both
            // the album name.
            if(selectionArgs!=null && selectionArgs[0] != null) {
                albumSelection = MediaStore.Audio.Media.ALBUM + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%')" + " GROUP BY (2";
            } else {
                albumSelection = "1) GROUP BY 1,(2";
            }
            list = queryBundles(uri, projection, selection, selectionArgs,sortOrder);
        } else {
            String albumIdSelection = toAlbumIdSelection(uri.getPathSegments().get(0));
            // Without search text the album-id clause becomes the whole selection; with it, the
            // title filter wraps the selection the field held before.
            applySelection(albumIdSelection,selectionArgs);
            // The clause argument is not read there; the selection field set above decides which
            // tracks come back.
            list = super.queryBundles(uri, projection, albumIdSelection, selectionArgs, sortOrder);
        }
        return toCursor(list);
    }

    private static String toAlbumIdSelection(String segment) {
        String prefix = MediaStore.Audio.Media.ALBUM_ID + "=";
        // Accepts "album_id=12" or "12" and returns "album_id=12"; Long.parseLong throws
        // NumberFormatException on a non-numeric id, so only a number follows the prefix.
        String id = segment.startsWith(prefix) ? segment.substring(prefix.length()) : segment;
        return prefix + Long.parseLong(id.trim());
    }

    @Override
    public List<Bundle> queryBundles(Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        String uriPrefixRooted = Uri.parse(uri.toString().substring(0,uri.toString().indexOf("?"))).toString();
        String pageSize = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE);
        String page = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE);
        String newSortOrder;
        String[] order = sortOrder == null ? null : sortOrder.split(",");
        int intPage = Integer.parseInt(page);
        int intPageSize = Integer.parseInt(pageSize);
        if(order==null) {
            if(intPage>0){
                // Paging matches the parent but orders by album name: page 1 with size 30 gives
                // "album ASC limit 30,30".
                newSortOrder = MediaStore.Audio.Albums.ALBUM + " ASC limit " + intPage * intPageSize + "," + intPageSize;
            } else {
                newSortOrder = MediaStore.Audio.Albums.ALBUM + " ASC limit " + intPageSize;
            }
        } else {
            String column = order[0].equals("SORT_NAME") ? MediaStore.Audio.Albums.ALBUM + " " : MediaStore.Audio.Media.DATE_ADDED + " ";
            String direction = order[1].equals("SORT_ASCENDING") ? "ASC " : "DESC ";
            newSortOrder = column + direction;
            if(intPage>0){
                newSortOrder = newSortOrder + "limit " + intPage * intPageSize + "," + intPageSize;
            } else {
                newSortOrder = newSortOrder + "limit " +  intPageSize;
            }
        }

        List<Bundle> result = new ArrayList<>();
        // Reads the album fields, not the inherited track fields, so filters left by track queries
        // do not affect the album list.
        Cursor cursor = getContext().getContentResolver().query(albumUri, albumProjection, albumSelection, null, newSortOrder);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Bundle media = new Bundle();
                media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                        Uri.parse(uriPrefixRooted).buildUpon().appendPath(MediaStore.Audio.Media.ALBUM_ID+"="+cursor.getString(5)).build().toString());
                media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(0));
                media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, albumUriPrefix+cursor.getString(5));
                media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, cursor.getString(1));
                media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "audio");
                media.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, MediaFileUtils.getAlbumArtUri(getContext(),cursor.getLong(5)));
                media.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,cursor.getLong(6));
                result.add(media);
            } while (cursor.moveToNext());
        }
        if(cursor != null){
            cursor.close();
        }
        return result;
    }
}
