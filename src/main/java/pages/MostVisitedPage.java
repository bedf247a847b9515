/*
 * Writes a page of the first history entries as links and answers its file link. The work is
 * deferred in a Single.
 */
package pages;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belbefen.apps.chrome.browser.BrowserEntry;
import com.belbefen.apps.chrome.browser.BrowserHistoryProvider;

import java.util.List;

import i.Single;

/** The page of the sites visited most lately: the top of the history. */
public class MostVisitedPage {
    public static final String FILENAME = "mostvisited.html";
    private static final int COUNT = 10;
    private final Context context;

    public MostVisitedPage(Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    public Single<String> createMostVisitedPage() {
        return new Single<>(() -> {
            List<BrowserEntry> history = BrowserHistoryProvider.getHistory(context);
            // subList with Math.min keeps the range inside the list: 4 entries give 0..4, 25 give
            // 0..10, and none writes an empty list.
            return StartPage.writePage(context, FILENAME, "Most visited",
                    StartPage.links(history.subList(0, Math.min(COUNT, history.size()))));
        });
    }
}
