package core.lib.common.app.activities;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Stores the chosen language under LANG and recreates the screen, which then opens in it.
 */
public class LanguageChangeListener implements Preference.OnPreferenceChangeListener {
    private final PreferenceFragmentCompat fragment;

    public LanguageChangeListener(PreferenceFragmentCompat fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // commit writes at once, unlike apply, so the recreated screen already reads the new LANG.
        fragment.getPreferenceManager().getSharedPreferences().edit()
                .putString("LANG", String.valueOf(newValue)).commit();
        fragment.requireActivity().recreate();
        // True lets the preference keep the new value too.
        return true;
    }
}
