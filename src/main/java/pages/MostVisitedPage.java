package pages;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belbefen.apps.chrome.browser.BrowserEntry;
import com.belbefen.apps.chrome.browser.BrowserHistoryProvider;

import java.util.List;

import i.b_2;

/** The page of the sites visited most lately: the top of the history. */
public class MostVisitedPage {
    public static final String FILENAME = "mostvisited.html";
    private static final int COUNT = 10;
    private final Context context;

    public MostVisitedPage(Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    public b_2<String> createMostVisitedPage() {
        return new b_2<>(() -> {
            List<BrowserEntry> history = BrowserHistoryProvider.getHistory(context);
            return StartPage.writePage(context, FILENAME, "Most visited",
                    StartPage.links(history.subList(0, Math.min(COUNT, history.size()))));
        });
    }
}
