/*
 * Lists the device's audio playlists and, for a path naming a playlist id, lists that playlist's
 * member tracks. The root listing reads the playlists table through this class's queryBundles,
 * filtered by playlistSelection. A member listing points the inherited source fields at the
 * members table via setSource and then runs the parent's queryBundles, so track bundles carry the
 * same keys as the parent's.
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

public class AudioPlaylistProvider extends AllAudioProvider {
    public String playlistUriPrefix = "content://com.belbefen.apps.chrome.providers.local.audioPlaylist/";
    public Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    /**
     * queryBundles reads the playlist id at index 0 and the name at index 1.
     */
    public String[] playlistProjection = new String[]{MediaStore.Audio.Playlists._ID,MediaStore.Audio.Playlists.NAME};
    /**
     * A null selection lists all playlists; query sets a name filter when search text is given.
     */
    public String playlistSelection = null;

    /**
     * Ordered to match the parent's index reads: title, album, album id, path, MIME type, track
     * id, duration, so member rows fill the same bundle keys as ordinary tracks.
     */
    public String[] membersProjection = new String[]{MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Playlists.Members.MIME_TYPE,
            MediaStore.Audio.Playlists.Members.AUDIO_ID,
            MediaStore.Audio.Playlists.Members.DURATION};

    @Override
    public Bundle processBundle(Bundle bundle) {
        if(TextUtils.isEmpty(Uri.parse(bundle.getString("URI")).getPath())){
            bundle.putInt("PLACEHOLDER",R.drawable.playlist);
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
                this.playlistSelection = MediaStore.Audio.Playlists.NAME + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%' ";
            } else {
                this.playlistSelection = null;
            }
            list = queryBundles(uri, projection, selection, selectionArgs,sortOrder);
        } else {
            // The first path segment is the playlist id from a root media id; Long.parseLong
            // throws if it is not numeric.
            String playlistId = uri.getPathSegments().get(0);
            Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external",Long.parseLong(playlistId));
            // The paging parameters are copied onto the members URI, but the parent's queryBundles
            // still takes its paging from the incoming uri.
            Uri newUri = membersUri.buildUpon().appendQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE,uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE))
                    .appendQueryParameter(MediaBrowserCompat.EXTRA_PAGE,uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE)).build();

            // Replaces the inherited source URI and projection, which stay set afterwards; without
            // search text the filter becomes music-only, with it the title filter wraps the
            // current selection.
            setSource(newUri, membersProjection,selectionArgs);
            // Passing the incoming uri roots each track id below the playlist path, so track 123
            // of playlist 7 gets an id ending in /7/123.
            list = super.queryBundles(uri, projection, selection, selectionArgs, sortOrder);
        }
        return toCursor(list);
    }

    @Override
    public List<Bundle> queryBundles(Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        String uriPrefixRooted = Uri.parse(uri.toString().substring(0,uri.toString().indexOf("?"))).toString();
        String pageSize = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE);
        String page = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE);
        int intPage = Integer.parseInt(page);
        int intPageSize = Integer.parseInt(pageSize);
        String newSortOrder;
        if(intPage>0){
            // No direction is given, so SQL's default ascending order by name applies; page 1 with
            // size 25 gives "name limit 25,25".
            newSortOrder = MediaStore.Audio.Playlists.NAME + " limit " + intPage * intPageSize + "," + intPageSize;
        } else {
            newSortOrder = MediaStore.Audio.Playlists.NAME + " limit " +  intPageSize;
        }

        List<Bundle> result = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(playlistUri, playlistProjection, playlistSelection, null,newSortOrder);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Bundle media = new Bundle();
                media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                        Uri.parse(uriPrefixRooted).buildUpon().appendPath(cursor.getString(0)).toString());
                media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(1));
                // The media URI is this provider's prefix plus the playlist id; playlists get no
                // description, art or duration.
                media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, playlistUriPrefix+cursor.getString(0));
                media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "audio");
                result.add(media);
            } while (cursor.moveToNext());
        }
        if(cursor != null){
            cursor.close();
        }
        return result;
    }
}
