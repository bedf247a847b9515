/*
 * Maps the search setting read through AppPreferences onto a fixed table of three query links.
 * Each lookup reads the setting afresh, so a change takes effect on the next call.
 */
package search;

import android.content.Context;

import androidx.annotation.NonNull;

import preferences.AppPreferences;

/** The search engine chosen in the browser's settings. */
public class SearchEngineProvider {
    /**
     * Order matters: the stored search choice is an index into this array, and each link ends
     * ready for the search text to be appended.
     */
    private static final SearchEngine[] ENGINES = {
            new SearchEngine("https://www.google.com/search?q="),
            new SearchEngine("https://duckduckgo.com/?q="),
            new SearchEngine("https://www.bing.com/search?q="),
    };
    private final AppPreferences preferences;

    /** A search engine: its query link, to which the search text is added. */
    public static class SearchEngine {
        private final String queryUrl;

        SearchEngine(String queryUrl) {
            this.queryUrl = queryUrl;
        }

        @NonNull
        public String getQueryUrl() {
            return queryUrl;
        }
    }

    public SearchEngineProvider(Context context) {
        preferences = new AppPreferences(context);
    }

    @NonNull
    public SearchEngine getCurrentSearchEngine() {
        int choice = preferences.getSearchChoice();
        // An out-of-range choice falls back to the first engine: a stored 5 or -1 answers index 0
        // instead of throwing.
        return ENGINES[choice >= 0 && choice < ENGINES.length ? choice : 0];
    }
}
