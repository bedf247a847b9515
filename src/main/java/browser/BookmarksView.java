package browser;

import androidx.annotation.NonNull;

import model.HistoryItem;

/** The bookmarks panel, told when the page or the bookmarks change. */
public interface BookmarksView {
    /**
     * Called with the page's new link, never null.
     */
    void handleUpdatedUrl(@NonNull String url);

    void handleBookmarkDeleted(@NonNull HistoryItem item);
}
