package pages;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belbefen.apps.chrome.browser.BrowserBookmarkProvider;

import i.b_2;

/** The page listing the bookmarks. */
public class BookmarkPage {
    public static final String FILENAME = "bookmarks.html";
    private final Context context;

    public BookmarkPage(Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    public b_2<String> createBookmarkPage() {
        return new b_2<>(() -> StartPage.writePage(context, FILENAME, "Bookmarks",
                StartPage.links(BrowserBookmarkProvider.getAllBookmarks(context))));
    }
}
