package history;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbefen.apps.chrome.browser.BrowserEntry;
import com.belbefen.apps.chrome.browser.BrowserHistoryProvider;

import i.Single;

/** The browser's history, kept in the program's {@link BrowserHistoryProvider}. */
public class HistoryModel {
    private final Context context;

    public HistoryModel(Context context) {
        this.context = context;
    }

    /** Records a visit; a page visited again moves to the top. */
    @NonNull
    public Single<Void> visitHistoryItem(@NonNull final String url, @Nullable final String title) {
        // The work runs only once the Single is subscribed. Without subscribeOn, it runs on the
        // subscribing thread.
        return new Single<>(() -> {
            // A null title is stored as the link itself.
            BrowserHistoryProvider.insertHistory(context, new BrowserEntry(0, url, title == null ? url : title));
            return null;
        });
    }

    @NonNull
    public Single<Void> deleteHistory() {
        return new Single<>(() -> {
            // With no selection, the provider is asked to delete every history row.
            context.getContentResolver().delete(BrowserHistoryProvider.CONTENT_URI, null, null);
            return null;
        });
    }
}
