/*
 * Lists artists by grouping the media store's audio rows, and for a path holding an artist id
 * lists that artist's tracks through the parent's track listing. An empty path fills
 * artistSelection and runs this class's queryBundles, giving one bundle per artist whose media id
 * ends in an "artist_id=N" segment. A request carrying that segment becomes an artist-id clause,
 * stored through applySelection in the inherited selection field, and the parent's queryBundles
 * answers it.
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

import com.belbefen.apps.chrome.R;

import java.util.ArrayList;
import java.util.List;

public class AudioArtistProvider extends AllAudioProvider {
    public String artistUriPrefix = "content://com.belbefen.apps.chrome.providers.local.audioArtist/";
    public Uri artistUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * The artist name fills title and description, the artist id fills the id position, and
     * thumbnail and MIME type are constant nulls, so artist bundles get no art URI.
     */
    public String[] artistProjection = new String[]{MediaStore.Audio.Media.ARTIST + " as " + MediaStore.MediaColumns.TITLE,
            MediaStore.Audio.Media.ARTIST + " as description",
            "null as thumbnail",
            MediaStore.Audio.Media._ID + " as " + MediaStore.MediaColumns.DATA ,
            "null as " + MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Audio.Media.ARTIST_ID + " as " + MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DURATION + " as " + MediaStore.MediaColumns.DURATION};
    // closes the parenthesis the media provider puts around the selection so a GROUP BY can follow
    public String artistSelection = "1) GROUP BY 1,(5";



    @Override
    public Bundle processBundle(Bundle bundle) {
        // An empty path, the artist list, gets the artist placeholder; an artist's tracks get the
        // music icon.
        if(TextUtils.isEmpty(Uri.parse(bundle.getString("URI")).getPath())){
            bundle.putInt("PLACEHOLDER",R.drawable.artist);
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
            if(selectionArgs!=null && selectionArgs[0] != null) {
                // With search text the clause groups on position 2, the artist name; the default
                // groups on position 1, the artist name, and position 5, the constant null, so
                // either way there is one row per artist.
                artistSelection = MediaStore.Audio.Media.ARTIST + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%')" + " GROUP BY (2";
            } else {
                artistSelection = "1) GROUP BY 1,(5";
            }
            list = queryBundles(uri, projection, selection, selectionArgs,sortOrder);
        } else {
            String artistIdSelection = toArtistIdSelection(uri.getPathSegments().get(0));
            // Without search text the artist-id clause becomes the whole selection; with it, the
            // title filter wraps the earlier selection and the artist-id clause is not added.
            applySelection(artistIdSelection,selectionArgs);
            list = super.queryBundles(uri, projection, artistIdSelection, selectionArgs, sortOrder);
        }
        return toCursor(list);
    }

    private static String toArtistIdSelection(String segment) {
        String prefix = MediaStore.Audio.Media.ARTIST_ID + "=";
        // Accepts "artist_id=4" or "4" and rebuilds "artist_id=4"; a non-numeric id makes
        // Long.parseLong throw.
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
                // Ordered by artist name with the parent's paging: page 3 with size 10 gives
                // "artist ASC limit 30,10".
                newSortOrder = MediaStore.Audio.Media.ARTIST + " ASC limit " + intPage * intPageSize + "," + intPageSize;
            } else {
                newSortOrder = MediaStore.Audio.Media.ARTIST + " ASC limit " + intPageSize;
            }
        } else {
            // A name sort uses the artist column; any other first part sorts by date added.
            String column = order[0].equals("SORT_NAME") ? MediaStore.Audio.Media.ARTIST + " " : MediaStore.Audio.Media.DATE_ADDED + " ";
            String direction = order[1].equals("SORT_ASCENDING") ? "ASC " : "DESC ";
            newSortOrder = column + direction;
            if(intPage>0){
                newSortOrder = newSortOrder + "limit " + intPage * intPageSize + "," + intPageSize;
            } else {
                newSortOrder = newSortOrder + "limit " +  intPageSize;
            }
        }

        List<Bundle> result = new ArrayList<>();
        // Uses the artist fields only, so the inherited track selection does not filter this list.
        Cursor cursor = getContext().getContentResolver().query(artistUri, artistProjection, artistSelection, null, newSortOrder);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Bundle media = new Bundle();
                media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                        Uri.parse(uriPrefixRooted).buildUpon().appendPath(MediaStore.Audio.Media.ARTIST_ID+"="+cursor.getString(5)).toString());
                media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(0));
                media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, artistUriPrefix+cursor.getString(5));
                media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, cursor.getString(1));
                media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "audio");
                media.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, cursor.getString(2));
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
