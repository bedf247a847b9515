/*
 * Writes the browsing history as a local HTML list of links through StartPage.writePage, and can
 * delete that written file again. Both actions run lazily inside a Single.
 */
package pages;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.belbefen.apps.chrome.activities.CastApplication;
import com.belbefen.apps.chrome.browser.BrowserHistoryProvider;

import java.io.File;

import i.Single;

/** The page listing the history, latest visit first. */
public class HistoryPage {
    public static final String FILENAME = "history.html";
    /**
     * Taken from the application component when the page object is built, so that component must
     * already exist.
     */
    private final Context context = CastApplication.getAppComponent().application;

    @NonNull
    public Single<String> createHistoryPage() {
        return new Single<>(() -> StartPage.writePage(context, FILENAME, "History",
                StartPage.links(BrowserHistoryProvider.getHistory(context))));
    }

    /** Removes the written page, which holds the history. */
    @NonNull
    public static Single<Boolean> deleteHistoryPage(@NonNull Application application) {
        // Answers false when the file was never written or could not be removed; File.delete does
        // not throw for a missing file.
        return new Single<>(() -> new File(application.getFilesDir(), FILENAME).delete());
    }
}
