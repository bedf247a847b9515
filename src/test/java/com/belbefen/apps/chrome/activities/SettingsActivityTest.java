/*
 * Drives the settings screen under Robolectric the way a user reaches it: the launcher's drawer
 * item starts it, and the intent it started builds the screen. The first test clicks the two help
 * entries and checks that each starts the in-app browser activity. It then switches the language
 * twice through the LANG preference's change listener and checks the locale and the titles on both
 * the settings screen and the launcher. The second test starts the screen with the DEFAULT_DATA
 * extra and checks the whitelist entry's flag.
 */
package com.belbefen.apps.chrome.activities;

import static com.belbefen.apps.chrome.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.ScreenTestSupport;
import com.belbefen.apps.chrome.utils.WhitelistPreference;
import com.veltavo.webbrowser.browser.activity.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The fragment is looked up in content_frame on every call, because after a recreation an
     * earlier reference would point at the destroyed instance.
     */
    private static SettingsActivity.SettingsFragment settings(SettingsActivity activity) {
        return (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Picks a language on the settings screen, which is recreated in it; the launcher shows it once recreated too. */
    private static void choose(String language, ActivityController<SettingsActivity> controller, ActivityController<MediaBrowserActivity> launcher) {
        // callChangeListener only runs the preference's listener with the new value; the boolean
        // it returns is ignored here.
        settings(controller.get()).findPreference("LANG").callChangeListener(language);
        idle();
        // The launcher is recreated by hand so that its drawer menu is inflated again with the new
        // locale's strings.
        launcher.recreate();
    }

    @Test
    public void helpLinksOpenInTheBrowserAndALanguageRecreatesTheScreenInIt() {
        ScreenTestSupport.startMusicService();
        // ACTION_MAIN builds the launcher as the system starts it, and setup() takes it through
        // create, start and resume.
        ActivityController<MediaBrowserActivity> launcher = Robolectric.buildActivity(MediaBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        launcher.get().onNavigationItemSelected(launcher.get().navigationView.getMenu().findItem(R.id.settings));
        // The settings screen is built from the intent that the drawer selection started, so the
        // launcher's own navigation is part of the test.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
        SettingsActivity activity = controller.get();
        // Each help entry must start BrowserActivity, not an outside browser, with a data string
        // on the expected https host.
        for (String key : new String[]{"TROUBLESHOOT", "OPENSOURCE"}) {
            settings(activity).findPreference(key).performClick();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
            assertTrue(browser.getDataString().startsWith("https://github.com/"));
        }
        // Started from the drawer without the DEFAULT_DATA extra, the whitelist entry reports
        // false; the second test covers true.
        assertFalse(((WhitelistPreference) settings(activity).findPreference("WHITELIST")).whitelisted);

        choose("fr", controller, launcher);
        // After fr is chosen, the recreated activity's first locale is French, and both screens
        // show translated titles.
        assertEquals("fr", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Langue", settings(controller.get()).findPreference("LANG").getTitle().toString());
        assertEquals("Galerie", launcher.get().navigationView.getMenu().findItem(R.id.gallery).getTitle().toString());
        // Switching back to en restores the English titles on both screens, so the change works in
        // both directions.
        choose("en", controller, launcher);
        assertEquals("Language", settings(controller.get()).findPreference("LANG").getTitle().toString());
        assertEquals("Gallery", launcher.get().navigationView.getMenu().findItem(R.id.gallery).getTitle().toString());
    }

    @Test
    public void theWhitelistEntryShowsItIsWhitelisted() {
        // Setting the DEFAULT_DATA extra to true is enough for the whitelist entry to report
        // itself whitelisted.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("DEFAULT_DATA", true)).setup().get();
        assertTrue(((WhitelistPreference) settings(activity).findPreference("WHITELIST")).whitelisted);
    }
}
