/*
 * Loads bookmarks_settings, then counts bookmarks on the disk thread and shows the count in the
 * delete_bookmarks summary on the main thread. A tap on that preference deletes the bookmarks one
 * URL at a time on the same thread, then sets the summary to zero and shows a toast.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.PreferenceFragmentCompat;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.browser.BrowserBookmarkProvider;
import com.belbefen.apps.chrome.browser.BrowserEntry;

import i.Single;
import i.Scheduler;

/** The browser's bookmark settings: how many there are, and deleting them all. */
public class BookmarksSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.bookmarks_settings, rootKey);
        // The application context is what the background work holds, so it keeps no reference to
        // the activity.
        final Context context = requireContext().getApplicationContext();
        new Single<>(() -> BrowserBookmarkProvider.getAllBookmarks(context).size()).subscribeOn(Scheduler.io()).observeOn(Scheduler.main())
                .subscribe(count -> findPreference("delete_bookmarks").setSummary(getString(R.string.bookmark_count, count)));
        findPreference("delete_bookmarks").setOnPreferenceClickListener(preference -> {
            new Single<>(() -> {
                for (BrowserEntry entry : BrowserBookmarkProvider.getAllBookmarks(context)) {
                    BrowserBookmarkProvider.deleteBookmarkByUrl(context, entry.getUrl());
                }
                // The summary then shows 0 without counting again. Both tasks use the single io
                // thread, so a deletion queued after the count also runs after it.
                return 0;
            }).subscribeOn(Scheduler.io()).observeOn(Scheduler.main()).subscribe(count -> {
                preference.setSummary(getString(R.string.bookmark_count, count));
                Toast.makeText(context, R.string.bookmarks_deleted, Toast.LENGTH_SHORT).show();
            });
            return true;
        });
    }
}
