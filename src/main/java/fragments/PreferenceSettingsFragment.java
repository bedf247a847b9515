/*
 * Builds the screen from preference_settings; when rootKey is set, only the nested screen with
 * that key is shown.
 */
package fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.belbefen.apps.chrome.R;

/** The browser's preference settings. */
public class PreferenceSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_settings, rootKey);
    }
}
