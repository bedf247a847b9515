/*
 * Loads bookmarks and history into cached lists off the caller's thread, filters them for each
 * typed text on the Filter's worker thread, and publishes the matches for the list rows. The
 * cached lists are volatile and replaced whole, so a filter walks one consistent list while a
 * reload finishes. suggestions itself is swapped only in publishResults. Until a load completes,
 * or after clearCache, filtering sees empty caches and offers only the search row.
 */
package search;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.browser.BrowserBookmarkProvider;
import com.belbefen.apps.chrome.browser.BrowserEntry;
import com.belbefen.apps.chrome.browser.BrowserHistoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import i.Single;
import i.Scheduler;

/**
 * Suggestions under the search box: a search for the typed text, then the bookmarks and the
 * history (not in incognito) whose title or link holds it.
 */
public class SuggestionsAdapter extends BaseAdapter implements Filterable {
    private static final int MAX = 5;
    private final Context context;
    private final boolean dark;
    private final boolean incognito;
    /**
     * Replaced whole by the background load and read by performFiltering on another thread;
     * volatile makes each new list visible there.
     */
    private volatile List<BrowserEntry> bookmarks = Collections.emptyList();
    private volatile List<BrowserEntry> history = Collections.emptyList();
    /**
     * Assigned only in publishResults, which Filter runs on the UI thread, the same thread that
     * calls getCount and getView.
     */
    private List<BrowserEntry> suggestions = new ArrayList<>();

    public SuggestionsAdapter(Context context, boolean dark, boolean incognito) {
        this.context = context;
        this.dark = dark;
        this.incognito = incognito;
        // Both loads start at construction, so matches appear once they complete; text typed
        // earlier offers only the search row.
        refreshBookmarks();
        refreshPreferences();
    }

    public void refreshBookmarks() {
        final Context app = context.getApplicationContext();
        // The callback swaps in the new list as a whole and never changes a list a filter may be
        // walking.
        new Single<>(() -> BrowserBookmarkProvider.getAllBookmarks(app)).subscribeOn(Scheduler.io()).subscribe(entries -> bookmarks = entries);
    }

    /** Takes up the history again, which the settings may have cleared. */
    public void refreshPreferences() {
        // Incognito adapters never load history, so only bookmarks are searched.
        if (incognito) return;
        final Context app = context.getApplicationContext();
        new Single<>(() -> BrowserHistoryProvider.getHistory(app)).subscribeOn(Scheduler.io()).subscribe(entries -> history = entries);
    }

    /**
     * Empties both caches; nothing fills them again until refreshBookmarks or refreshPreferences
     * runs.
     */
    public void clearCache() {
        bookmarks = Collections.emptyList();
        history = Collections.emptyList();
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public BrowserEntry getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates only when there is none.
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.suggestion_item, parent, false);
        BrowserEntry entry = suggestions.get(position);
        TextView title = view.findViewById(R.id.B);
        TextView url = view.findViewById(R.id.url);
        title.setText(entry.getTitle());
        url.setText(entry.getUrl());
        // Only the title colour follows the theme; the link keeps the layout's colour.
        title.setTextColor(dark ? Color.WHITE : Color.BLACK);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<BrowserEntry> found = new ArrayList<>();
                // Null or empty text produces an empty result, which clears the list.
                if (constraint != null && constraint.length() > 0) {
                    String query = constraint.toString().toLowerCase(Locale.getDefault());
                    // The first row is always the search entry for the typed text, ahead of any
                    // match.
                    found.add(new BrowserEntry(0, context.getString(R.string.suggestion), constraint.toString()));
                    for (List<BrowserEntry> entries : Arrays.asList(bookmarks, history)) {
                        for (BrowserEntry entry : entries) {
                            // The check comes before each add, so the list can reach MAX + 1 = 6
                            // rows including the search entry. Once full, the bookmark loop stops,
                            // and the history loop stops at its first entry.
                            if (found.size() > MAX) break;
                            // A case-insensitive substring test on title or link; a page that is
                            // both bookmarked and in history can appear twice.
                            if (matches(entry.getTitle(), query) || matches(entry.getUrl(), query)) found.add(entry);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null result becomes an empty list, so getCount and getItem never see null.
                suggestions = results.values == null ? new ArrayList<>() : (List<BrowserEntry>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object result) {
                // Choosing a row puts its link, not its title, into the text box.
                return ((BrowserEntry) result).getUrl();
            }
        };
    }

    private static boolean matches(String text, String query) {
        // Null text never matches. Both sides are lowercased with the default locale, so the query
        // passed in must already be lowercased that way.
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }
}
