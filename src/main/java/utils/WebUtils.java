/*
 * Wipes what the browser keeps: a WebView's cache including its disk files, the history records,
 * every cookie and all web storage.
 */
package utils;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import history.HistoryModel;
import i.Scheduler;

/** Clears what the browser keeps: cache, history, cookies and web storage. */
public final class WebUtils {
    private WebUtils() {
    }

    public static void clearCache(@Nullable WebView view) {
        if (view != null) view.clearCache(true);
    }

    public static void clearHistory(Context context, HistoryModel model) {
        // Subscribing starts the deletion on the io scheduler and returns at once. The context
        // parameter is not used.
        model.deleteHistory().subscribeOn(Scheduler.io()).subscribe();
    }

    public static void clearCookies(Context context) {
        // With a null callback, cookies are removed asynchronously with no notice of when the
        // removal completes.
        CookieManager.getInstance().removeAllCookies(null);
    }

    public static void clearWebStorage() {
        WebStorage.getInstance().deleteAllData();
    }
}
