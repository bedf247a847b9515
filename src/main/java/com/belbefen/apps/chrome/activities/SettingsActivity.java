/*
 * Shows the settings screen: a PreferenceFragmentCompat built from R.xml.preferences. The activity
 * copies its "DEFAULT_DATA" boolean extra into the fragment's arguments, and on M and later a true
 * value marks the whitelist preference as whitelisted. The fragment handles clicks on keyed
 * preferences: the battery-optimization whitelist with fallbacks, two help pages opened in the
 * in-app browser, the app's store page and a contact fragment. The language list gets a
 * LanguageChangeListener.
 */
package com.belbefen.apps.chrome.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import core.lib.common.app.activities.fragments.ContactFragment;
import core.lib.common.app.activities.LanguageChangeListener;

import com.belbefen.apps.chrome.R;
import com.veltavo.webbrowser.browser.activity.BrowserActivity;
import com.belbefen.apps.chrome.utils.WhitelistPreference;

import java.util.Locale;

public class SettingsActivity extends AbstractBaseActivity {

    @Override
    public void initContent() {

    }

    /**
     * A new SettingsFragment replaces whatever is in content_frame on every onCreate. The
     * "DEFAULT_DATA" extra defaults to false when absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SettingsFragment settingsFragment = new SettingsFragment();

        Bundle args = new Bundle();
        args.putBoolean("DEFAULT_DATA", getIntent().getBooleanExtra("DEFAULT_DATA",
                false));
        settingsFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                settingsFragment).commitAllowingStateLoss();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

        /**
         * Shared preferences taken from the preference manager in onCreatePreferences. They are
         * used to seed the language list.
         */
        public SharedPreferences preferences;

        /**
         * Opens url inside BrowserActivity as an ACTION_VIEW intent with "DEFAULT_DATA" set,
         * bringing an existing instance to the front. Any exception from the launch is printed and
         * otherwise ignored.
         */
        private void openUrl(String url) {
            try {
                Intent intent = new Intent(getActivity(), BrowserActivity.class);
                intent.setData(Uri.parse(url));
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("DEFAULT_DATA", true);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * For "WHITELIST", screens are tried from most specific to most general: the
         * battery-optimization list, then a per-package request, then general settings, each after
         * an ActivityNotFoundException. Returning false leaves the click unconsumed, so default
         * handling still applies.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("WHITELIST".equals(key)) {
                try {
                    startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                } catch (ActivityNotFoundException e) {
                    try {
                        startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                Uri.parse("package:" + getActivity().getPackageName())));
                    } catch (ActivityNotFoundException e2) {
                        try {
                            startActivity(new Intent("android.settings.SETTINGS"));
                        } catch (ActivityNotFoundException e3) {
                            e3.printStackTrace();
                        }
                    }
                }
            } else if ("TROUBLESHOOT".equals(key)) {
                openUrl("https://github.com/sample-dev/sample-app/blob/master/All%20Screen%20troubleshooting%20guide.md");
            } else if ("OPENSOURCE".equals(key)) {
                openUrl("https://github.com/sample-dev/sample-app/blob/master/Open%20Source%20projects.md");
            } else if ("rateUs".equals(key)) {
                // The market scheme is tried first. If no app handles it, the same details page is
                // opened over https.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belbefen.apps.chrome")));
                } catch (ActivityNotFoundException e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belbefen.apps.chrome")));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            } else if ("contact".equals(key)) {
                getActivity().getSupportFragmentManager().beginTransaction().add(new ContactFragment(),
                        ContactFragment.class.getSimpleName()).commitAllowingStateLoss();
            }
            return false;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);
            preferences = getPreferenceManager().getSharedPreferences();
            findPreference("rateUs").setOnPreferenceClickListener(this);
            findPreference("contact").setOnPreferenceClickListener(this);
            // If the language list has no value yet, it is seeded from the stored "LANG", falling
            // back to the device locale's language code, for example "en".
            ListPreference listPreference = findPreference("LANG");
            if (TextUtils.isEmpty(listPreference.getValue())) {
                listPreference.setValue(preferences.getString("LANG", Locale.getDefault().getLanguage()));
            }
            listPreference.setOnPreferenceChangeListener(new LanguageChangeListener(this));
            findPreference("TROUBLESHOOT").setOnPreferenceClickListener(this);
            findPreference("OPENSOURCE").setOnPreferenceClickListener(this);
            // Battery-optimization whitelisting only applies from API 23 (M). On older versions
            // the preference is removed from the screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WhitelistPreference whitelistPreference = findPreference("WHITELIST");

                if (getArguments() != null && getArguments().getBoolean("DEFAULT_DATA")) {
                    whitelistPreference.setWhitelisted(true);
                }
                findPreference("WHITELIST").setOnPreferenceClickListener(this);
            } else {
                PreferenceGroup screen = getPreferenceScreen();
                if (screen != null) {
                    screen.removePreference(findPreference("WHITELIST"));
                }
            }
        }
    }
}
