package fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.PreferenceFragmentCompat;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.browser.BrowserBookmarkProvider;
import com.belbefen.apps.chrome.browser.BrowserEntry;

import i.b_2;
import i.t_2;

/** The browser's bookmark settings: how many there are, and deleting them all. */
public class BookmarksSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.bookmarks_settings, rootKey);
        final Context context = requireContext().getApplicationContext();
        new b_2<>(() -> BrowserBookmarkProvider.getAllBookmarks(context).size()).m(t_2.d()).l(t_2.e())
                .h(count -> findPreference("delete_bookmarks").setSummary(getString(R.string.bookmark_count, count)));
        findPreference("delete_bookmarks").setOnPreferenceClickListener(preference -> {
            new b_2<>(() -> {
                for (BrowserEntry entry : BrowserBookmarkProvider.getAllBookmarks(context)) {
                    BrowserBookmarkProvider.deleteBookmarkByUrl(context, entry.getUrl());
                }
                return 0;
            }).m(t_2.d()).l(t_2.e()).h(count -> {
                preference.setSummary(getString(R.string.bookmark_count, count));
                Toast.makeText(context, R.string.bookmarks_deleted, Toast.LENGTH_SHORT).show();
            });
            return true;
        });
    }
}
