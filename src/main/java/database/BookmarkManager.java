/*
 * Wraps the bookmark provider's static calls in Single values, so each lookup or change runs only
 * when subscribed, on the scheduler the caller picks. Add and delete both look up the URL first
 * and answer false when there is nothing to do.
 */
package database;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belbefen.apps.chrome.browser.BrowserBookmarkProvider;
import com.belbefen.apps.chrome.browser.BrowserEntry;

import i.Single;
import model.HistoryItem;

/**
 * The browser's bookmarks, kept in the program's {@link BrowserBookmarkProvider}; each call answers
 * whether it changed or found a bookmark.
 */
public class BookmarkManager {
    private final Context context;

    public BookmarkManager(Context context) {
        this.context = context;
    }

    @NonNull
    public Single<Boolean> isBookmark(@NonNull final String url) {
        // The code relies on getBookmarkByUrl returning an entry whose URL is null when nothing
        // matches; true means a bookmark with exactly this URL exists.
        return new Single<>(() -> BrowserBookmarkProvider.getBookmarkByUrl(context, url).getUrl() != null);
    }

    /** Adds the page unless it is a bookmark already. */
    @NonNull
    public Single<Boolean> addBookmark(@NonNull final HistoryItem item) {
        return new Single<>(() -> {
            if (BrowserBookmarkProvider.getBookmarkByUrl(context, item.getUrl()).getUrl() != null) {
                return false;
            }
            BrowserBookmarkProvider.insertBookmark(context, new BrowserEntry(0, item.getUrl(), item.getTitle()));
            return true;
        });
    }

    @NonNull
    public Single<Boolean> deleteBookmark(@NonNull final HistoryItem item) {
        return new Single<>(() -> {
            // Answers false without deleting when no bookmark has this URL, so callers can tell a
            // no-op from a removal.
            if (BrowserBookmarkProvider.getBookmarkByUrl(context, item.getUrl()).getUrl() == null) {
                return false;
            }
            BrowserBookmarkProvider.deleteBookmarkByUrl(context, item.getUrl());
            return true;
        });
    }
}
