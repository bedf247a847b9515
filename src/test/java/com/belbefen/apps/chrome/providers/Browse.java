package com.belbefen.apps.chrome.providers;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import com.belbefen.apps.chrome.paging.MediaItemModel;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Lists a media id's children a page at a time, as MediaItemModel loads them for a screen. */
public final class Browse {
    private Browse() {
    }

    public static List<MediaItem> page(String mediaId, int page, int pageSize, String search, String sort) {
        Bundle args = new Bundle();
        args.putInt(MediaBrowserCompat.EXTRA_PAGE, page);
        args.putInt(MediaBrowserCompat.EXTRA_PAGE_SIZE, pageSize);
        args.putBoolean("FORCED", true);
        args.putStringArray("SELECTION_ARGS", search == null ? null : new String[]{search});
        args.putString("SORT_ORDER", sort);
        return new MediaItemModel(RuntimeEnvironment.getApplication()).browse(mediaId, args).getValue();
    }

    public static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) {
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }
}
