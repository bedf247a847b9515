package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

/**
 * The web browser's settings, kept with the app's other settings in the default shared
 * preferences, under the keys of the browser's settings screens.
 */
public class AppPreferences {
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        // Default shared preferences, so these keys share one namespace with the app's other
        // settings.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** 0 light, 1 dark, 2 black. */
    public int getTheme() {
        // Stored as a string, as list preferences save it. A value that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(prefs.getString("Theme", "0"));
    }

    public int getUseTheme() {
        return getTheme();
    }

    public boolean useBlackStatusBar() {
        return prefs.getBoolean("blackStatusBar", false);
    }

    public int getSearchChoice() {
        // An index into the search engines. An out-of-range choice falls back to the first.
        return Integer.parseInt(prefs.getString("search", "0"));
    }

    /** Tabs in the drawer (true) or in the toolbar; a change needs a restart. */
    public boolean getLayoutPreference() {
        return prefs.getBoolean("layout", false);
    }

    public boolean getShowTabsInDrawer(boolean defaultValue) {
        // Same key as getLayoutPreference, but with the caller's default when unset.
        return prefs.getBoolean("layout", defaultValue);
    }

    public boolean getFullScreenEnabled() {
        return prefs.getBoolean("fullscreen", false);
    }

    public boolean getHideStatusBarEnabled() {
        return prefs.getBoolean("hidestatus", false);
    }

    public boolean getColorModeEnabled() {
        // On by default, unlike the clearing and fullscreen switches.
        return prefs.getBoolean("colorMode", true);
    }

    public boolean getClearCacheExit() {
        return prefs.getBoolean("clearCacheExit", false);
    }

    public boolean getClearHistoryExit() {
        return prefs.getBoolean("clearHistoryExit", false);
    }

    public boolean getClearCookiesExit() {
        return prefs.getBoolean("clearCookiesExit", false);
    }

    public boolean getClearWebStorageExit() {
        return prefs.getBoolean("clearWebstorageExit", false);
    }

    public boolean getRestoreLostTabsEnabled() {
        // On by default.
        return prefs.getBoolean("restoreclosed", true);
    }

    /** The last closed tab's link, for recovering it. */
    @Nullable
    public String getSavedUrl() {
        return prefs.getString("saveUrl", null);
    }

    public void setSavedUrl(@Nullable String url) {
        // apply writes in the background. Putting null removes the key.
        prefs.edit().putString("saveUrl", url).apply();
    }

    /** The open tabs' links, one a line, kept for the next start. */
    @Nullable
    public String getSavedTabs() {
        // Null when nothing was saved.
        return prefs.getString("savedTabs", null);
    }

    public void setSavedTabs(@Nullable String urls) {
        prefs.edit().putString("savedTabs", urls).apply();
    }
}
