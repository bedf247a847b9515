/*
 * Builds the screen from general_settings; when rootKey is set, only the nested screen with that
 * key is shown.
 */
package fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.belbefen.apps.chrome.R;

/** The browser's general settings. */
public class GeneralSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.general_settings, rootKey);
    }
}
