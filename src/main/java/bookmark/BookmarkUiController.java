package bookmark;

import androidx.annotation.NonNull;

import model.HistoryItem;

/** What the bookmarks panel asks of the browser screen. */
public interface BookmarkUiController {
    void bookmarkButtonClicked();

    /**
     * Both item callbacks take a non-null row from the panel.
     */
    void bookmarkItemClicked(@NonNull HistoryItem item);

    void handleBookmarkDeleted(@NonNull HistoryItem item);

    void handleBookmarksChange();

    void handleHistoryChange();

    void historyButtonClicked();
}
