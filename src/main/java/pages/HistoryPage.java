package pages;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.belbefen.apps.chrome.activities.CastApplication;
import com.belbefen.apps.chrome.browser.BrowserHistoryProvider;

import java.io.File;

import i.b_2;

/** The page listing the history, latest visit first. */
public class HistoryPage {
    public static final String FILENAME = "history.html";
    private final Context context = CastApplication.getAppComponent().application;

    @NonNull
    public b_2<String> createHistoryPage() {
        return new b_2<>(() -> StartPage.writePage(context, FILENAME, "History",
                StartPage.links(BrowserHistoryProvider.getHistory(context))));
    }

    /** Removes the written page, which holds the history. */
    @NonNull
    public static b_2<Boolean> deleteHistoryPage(@NonNull Application application) {
        return new b_2<>(() -> new File(application.getFilesDir(), FILENAME).delete());
    }
}
