/*
 * Builds the screen from casting_settings; when rootKey is set, only the nested screen with that
 * key is shown.
 */
package fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.belbefen.apps.chrome.R;

/** The browser's casting settings. */
public class CastingSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.casting_settings, rootKey);
    }
}
