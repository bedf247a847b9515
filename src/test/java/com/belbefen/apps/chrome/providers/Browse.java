/*
 * Helpers shared by the provider tests. page asks MediaItemModel to browse one page of a media
 * id's children, sending the extras a screen sends: page index and size, a forced load, an
 * optional search argument and a sort key. openFromDrawer opens a source through the launcher's
 * drawer and returns its list fragment. titles reduces media items to their titles for comparison.
 */
package com.belbefen.apps.chrome.providers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.ScreenTestSupport;
import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.paging.MediaItemModel;
import com.belbefen.apps.chrome.ui.fragments.ProviderFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Lists a media id's children a page at a time, as MediaItemModel loads them for a screen. */
public final class Browse {
    private Browse() {
    }

    /**
     * Pages count from 0, and the tests show that an index past the last item returns an empty
     * list.
     */
    public static List<MediaItem> page(String mediaId, int page, int pageSize, String search, String sort) {
        Bundle args = new Bundle();
        args.putInt(MediaBrowserCompat.EXTRA_PAGE, page);
        args.putInt(MediaBrowserCompat.EXTRA_PAGE_SIZE, pageSize);
        args.putBoolean("FORCED", true);
        // A null search stores a null SELECTION_ARGS array; otherwise the search text is the
        // single argument.
        args.putStringArray("SELECTION_ARGS", search == null ? null : new String[]{search});
        args.putString("SORT_ORDER", sort);
        // The value is read directly after browse returns, without an observer.
        return new MediaItemModel(RuntimeEnvironment.getApplication()).browse(mediaId, args).getValue();
    }

    /** Opens a source from the launcher screen's drawer, as a user does; the list it shows stays open. */
    public static ProviderFragment openFromDrawer(int source) {
        ScreenTestSupport.startMusicService();
        MediaBrowserActivity screen = Robolectric.buildActivity(MediaBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        screen.onNavigationItemSelected(screen.navigationView.getMenu().findItem(source));
        // Idling lets the selected source's fragment be committed into main_content before it is
        // looked up.
        ScreenTestSupport.idle();
        return (ProviderFragment) screen.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    public static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) {
            // String.valueOf turns a missing title into the text "null" instead of throwing.
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }
}
