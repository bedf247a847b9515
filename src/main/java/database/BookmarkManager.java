package database;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belbefen.apps.chrome.browser.BrowserBookmarkProvider;
import com.belbefen.apps.chrome.browser.BrowserEntry;

import i.b_2;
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
    public b_2<Boolean> isBookmark(@NonNull final String url) {
        return new b_2<>(() -> BrowserBookmarkProvider.getBookmarkByUrl(context, url).getUrl() != null);
    }

    /** Adds the page unless it is a bookmark already. */
    @NonNull
    public b_2<Boolean> addBookmark(@NonNull final HistoryItem item) {
        return new b_2<>(() -> {
            if (BrowserBookmarkProvider.getBookmarkByUrl(context, item.getUrl()).getUrl() != null) {
                return false;
            }
            BrowserBookmarkProvider.insertBookmark(context, new BrowserEntry(0, item.getUrl(), item.getTitle()));
            return true;
        });
    }

    @NonNull
    public b_2<Boolean> deleteBookmark(@NonNull final HistoryItem item) {
        return new b_2<>(() -> {
            if (BrowserBookmarkProvider.getBookmarkByUrl(context, item.getUrl()).getUrl() == null) {
                return false;
            }
            BrowserBookmarkProvider.deleteBookmarkByUrl(context, item.getUrl());
            return true;
        });
    }
}
