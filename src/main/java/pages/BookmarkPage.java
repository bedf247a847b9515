/*
 * Renders the saved bookmarks into a local HTML file through StartPage's helpers and answers that
 * file's link. The work is deferred inside a Single.
 */
package pages;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belbefen.apps.chrome.browser.BrowserBookmarkProvider;

import i.Single;

/** The page listing the bookmarks. */
public class BookmarkPage {
    public static final String FILENAME = "bookmarks.html";
    private final Context context;

    public BookmarkPage(Context context) {
        // Keeps only the application context, so the page object holds no activity.
        this.context = context.getApplicationContext();
    }

    @NonNull
    public Single<String> createBookmarkPage() {
        return new Single<>(() -> StartPage.writePage(context, FILENAME, "Bookmarks",
                StartPage.links(BrowserBookmarkProvider.getAllBookmarks(context))));
    }
}
