/*
 * Hosts the settings screens in one content frame, starting with a header list that opens a detail
 * fragment for each of five preference keys. The DEFAULT_DATA intent extra is copied into the
 * header fragment's arguments. When it is true, the header fragment opens the casting settings
 * right away, with those same arguments. Each detail fragment is pushed onto the back stack, so
 * Back returns to the header list. Permission results are passed to the shared
 * PermissionDispatcher before the superclass handles them.
 */
package com.veltavo.webbrowser.settings.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.activities.AbstractBaseActivity;

import permissions.PermissionDispatcher;

import fragments.AdvancedSettingsFragment;
import fragments.BookmarksSettingsFragment;
import fragments.CastingSettingsFragment;
import fragments.GeneralSettingsFragment;
import fragments.PreferenceSettingsFragment;

public class SettingsActivity extends AbstractBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        SettingsHeadersFragment frag = new SettingsHeadersFragment();

        Bundle bundle = new Bundle();
        // A missing extra reads as false, so the header fragment then shows its list without
        // opening casting settings.
        bundle.putBoolean("DEFAULT_DATA", getIntent().getBooleanExtra("DEFAULT_DATA", false));
        frag.setArguments(bundle);

        // commitAllowingStateLoss does not throw if the activity's state was already saved, but
        // that replacement can then be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).commitAllowingStateLoss();
    }

    @Override
    public void initContent() {

    }

    /**
     * Every menu item, including the toolbar's up button, closes the whole activity rather than
     * popping one settings fragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        // The dispatcher receives the results before the superclass handler runs. The request code
        // is not passed to it.
        PermissionDispatcher.getInstance().dispatch(permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static class SettingsHeadersFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.browser_preferences_headers);
            findPreference("casting").setOnPreferenceClickListener(this);
            findPreference("general_settings").setOnPreferenceClickListener(this);
            findPreference("bookmarks_settings").setOnPreferenceClickListener(this);
            findPreference("preference_settings").setOnPreferenceClickListener(this);
            findPreference("advanced_settings").setOnPreferenceClickListener(this);

            // Passing the same arguments on means the casting fragment also sees DEFAULT_DATA set
            // to true.
            if (getArguments() != null && getArguments().getBoolean("DEFAULT_DATA")) {
                Fragment fragment = new CastingSettingsFragment();
                fragment.setArguments(getArguments());
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, 
                        fragment).addToBackStack(null).commit();
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Fragment fragment = null;
            // The key picks the detail fragment, so each key here must match a key in the header
            // XML that got this listener above.
            switch (preference.getKey()) {
                case "casting":
                    fragment = new CastingSettingsFragment();
                    break;
                case "general_settings":
                    fragment = new GeneralSettingsFragment();
                    break;
                case "bookmarks_settings":
                    fragment = new BookmarksSettingsFragment();
                    break;
                case "preference_settings":
                    fragment = new PreferenceSettingsFragment();
                    break;
                case "advanced_settings":
                    fragment = new AdvancedSettingsFragment();
                    break;
            }
            // The clicked preference's extras become the detail fragment's arguments. The header
            // fragment is set as its target, with request code 0.
            fragment.setArguments(preference.getExtras());
            fragment.setTargetFragment(this, 0);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, 
                    fragment).addToBackStack(null).commit();
            
            // Returning true marks the click as handled.
            return true;
        }
    }
}
