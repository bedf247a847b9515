/*
 * Loads pages of media items for a browser view model, serving them from an in-memory cache when
 * it can and otherwise querying a content provider. browse runs loadPage on the calling thread and
 * returns the shared LiveData, which loadPage sets once per call with the requested page.
 * LiveData.setValue must run on the main thread, so browse must be called there too. Rows become
 * MediaMetadataCompat objects, are kept per media id in pageCache, and toMediaItem turns each into
 * a browsable or playable item. A true FORCED flag in the arguments skips the cache.
 */
package com.belbefen.apps.chrome.paging;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.belbefen.apps.chrome.providers.ProviderUri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaItemModel extends AndroidViewModel {
    /**
     * Keyed by media id; each list holds metadata rows in query order, starting from page 0.
     */
    public HashMap<String, List<MediaMetadataCompat>> pageCache = new HashMap<>();

    /**
     * One LiveData shared by every browse call; each call replaces its value rather than adding to
     * it.
     */
    public MutableLiveData<List<MediaBrowserCompat.MediaItem>> results =
            new MutableLiveData<>();

    public MediaItemModel(Application application) {
        super(application);
    }

    public MutableLiveData<List<MediaBrowserCompat.MediaItem>> browse(String parentId, Bundle args) {
        loadPage(parentId, args);
        return results;
    }

    private void loadPage(String mediaId, Bundle params) {
        List<MediaMetadataCompat> list = new ArrayList<>();
        List<MediaBrowserCompat.MediaItem> results = new ArrayList<>();
        // Missing extras read as 0, so with no page size a cached id yields an empty page.
        int page = params.getInt(MediaBrowserCompat.EXTRA_PAGE);
        int pageSize = params.getInt(MediaBrowserCompat.EXTRA_PAGE_SIZE);
        // With FORCED set, list starts empty, so the query result is cached only for page 0, where
        // it replaces the old entry.
        if (pageCache.containsKey(mediaId) && !params.getBoolean("FORCED")) {
            list.clear();
            list.addAll(pageCache.get(mediaId));
            // Cached pages are sliced with pageSize; with 30, page 2 covers indexes 60 to 89, cut
            // short at the list end. A page beyond the cache falls through to a query.
            if (list.size() > page * pageSize) {
                results = new ArrayList<>();
                int end = Math.min(page * pageSize + pageSize, list.size());
                for (int i = page * pageSize; i < end; i++) {
                    results.add(toMediaItem(list.get(i)));
                }
                this.results.setValue(results);
                return;
            }
        }
        Cursor cursor;


        // The page and page size travel as query parameters named by the MediaBrowserCompat extra
        // keys, so the provider can do its own paging; the remaining query arguments come from the
        // PROJECTION, SELECTION, SELECTION_ARGS and SORT_ORDER bundle keys.
        Uri contentUri = ProviderUri.parse(mediaId)
                .buildUpon()
                .appendQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE, String.valueOf(pageSize))
                .appendQueryParameter(MediaBrowserCompat.EXTRA_PAGE, String.valueOf(page)).build();

        cursor = getApplication().getContentResolver().query(contentUri,
                params.getStringArray("PROJECTION"), params.getString("SELECTION"), params.getStringArray("SELECTION_ARGS"), params.getString("SORT_ORDER"));

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // Column names double as metadata keys; duration is stored as a long
                        // because MediaMetadataCompat keeps typed values, and every other column
                        // is read as a string.
                        if (cursor.getColumnName(i).equals(MediaMetadataCompat.METADATA_KEY_DURATION)) {
                            builder.putLong(cursor.getColumnName(i), cursor.getLong(i));
                        } else {
                            builder.putString(cursor.getColumnName(i), cursor.getString(i));
                        }
                    }
                    MediaMetadataCompat metadata = builder.build();
                    // Each row goes into list, which may be cached, and into results, which is
                    // delivered.
                    list.add(metadata);
                    results.add(toMediaItem(metadata));
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The cache entry holds the rows from the first page on: this query's rows are kept only
        // when they follow the cached ones. A null cursor on page 0 stores an empty list.
        if (list.size() - results.size() == page * pageSize) {
            // A new copy is stored, so the cache does not share the local list.
            pageCache.put(mediaId, new ArrayList(list));
        }
        this.results.setValue(results);
    }

    private MediaBrowserCompat.MediaItem toMediaItem(MediaMetadataCompat metadataCompat) {
        if (metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).startsWith("content://")) {
            return new MediaBrowserCompat.MediaItem(metadataCompat.getDescription(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        } else {
            return new MediaBrowserCompat.MediaItem(metadataCompat.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
        }

    }


}
