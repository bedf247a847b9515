/*
 * Base for settings activities that follow the user's theme preference. onCreate injects the
 * preferences and reads the theme. It then sets the matching style and window background before
 * the superclass creates any views. The theme read there is kept and checked again in each
 * onResume. If the preference has changed since, the activity is recreated so the new theme
 * applies.
 */
package com.veltavo.webbrowser.settings.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.activities.CastApplication;
import com.veltavo.webbrowser.activity.AppCompatPreferenceActivity;

import javax.inject.Inject;

import preferences.AppPreferences;

import utils.ThemeUtils;

public abstract class ThemableSettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Filled by the injection at the start of onCreate, so nothing may read it earlier.
     */
    @Inject public AppPreferences mPreferences;

    /**
     * Holds the theme value seen when the activity was created. Values other than 0, 1 and 2 leave
     * the manifest theme in place.
     */
    public int mCurrentTheme;

    public final void applyStatusBarColor() {
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mPreferences.useBlackStatusBar()) {
                getWindow().setStatusBarColor(Color.BLACK);
            } else {
                getWindow().setStatusBarColor(ThemeUtils.getStatusBarColor(this));
            }
        }
    }

    public final void recreateActivity() {
        recreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CastApplication.getAppComponent().inject(this);
        mCurrentTheme = mPreferences.getTheme();

        // 0 = light, 1 = dark, 2 = black
        if (mCurrentTheme == 0) {
            setTheme(R.style.Theme_SettingsThemeXtreme);
            getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getLightBackgroundColor(this)));
        } else if (mCurrentTheme == 1) {
            setTheme(R.style.Theme_SettingsTheme_Dark);
            getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDarkBackgroundColor(this)));
        } else if (mCurrentTheme == 2) {
            setTheme(R.style.Theme_SettingsTheme_Black);
            getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDarkBackgroundColor(this)));
        }

        // setTheme must come before super.onCreate, or views inflated there would use the old
        // theme.
        super.onCreate(savedInstanceState);
        applyStatusBarColor();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyStatusBarColor();

        // The theme may have changed while this activity was in the background, for example on
        // another settings screen.
        if (mPreferences.getTheme() != mCurrentTheme) {
            recreateActivity();
        }
    }

}
