/*
 * Runs the app's launcher screen under Robolectric and prints a text snapshot of it: the
 * activity's class and action bar title, the drawer entries and whether the drawer is open, the
 * items listed in the main content area, and the media id and state the music service has loaded.
 * The music service is started before the activity is built, and the final line reads that same
 * service. When the link property is set, the launch intent becomes a VIEW intent aimed at the
 * same launcher component, and a one-minute duration is registered for that source. After setup
 * the main looper is idled repeatedly so that background loading can post its results before
 * anything is printed.
 */
package com.belbefen.apps.chrome;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.ui.fragments.ProviderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start command (see README): Android is the host and Robolectric stands in for it. Launches
 * the manifest's MAIN/LAUNCHER activity as the launcher does, through create, start and resume,
 * with a VIEW intent when -Dlink is given, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ShadowTransportControls.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started before the activity is built so the screen finds a running service; the last
        // print reads this service's playback manager and session.
        ScreenTestSupport.startMusicService();
        // Its component is reused when a link replaces the intent, so both paths open the same
        // activity class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // An absent property and -Dlink= both give the empty string, which keeps the plain launch
        // intent.
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            // Keeping the launcher's component makes the VIEW intent explicit, so it still targets
            // the class loaded below.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(intent.getComponent());
            // Robolectric's media player plays only the sources it is told of.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(link)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The class is loaded by the name in the intent's component, so whichever activity the
        // manifest marks as launcher is built.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // A launcher that is not a MediaBrowserActivity fails here with a ClassCastException.
        MediaBrowserActivity screen = (MediaBrowserActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        // Fifty rounds of a 20 ms sleep followed by an idle give work started off the main thread
        // about one second to post its results.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ScreenTestSupport.idle();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getSupportActionBar().getTitle() + "\"");
        Menu drawer = screen.navigationView.getMenu();
        // Appends "(open)" only while the drawer is visible, giving for example "Drawer (open):".
        System.out.println("Drawer" + (screen.drawerLayout.isDrawerVisible(screen.navigationView) ? " (open):" : ":"));
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("  " + drawer.getItem(i).getTitle());
        }
        // Only a ProviderFragment in the main content area has items to print; any other fragment,
        // or none, skips this block.
        Fragment list = screen.getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (list instanceof ProviderFragment) {
            System.out.println("List " + ((ProviderFragment) list).mediaId + ":");
            for (MediaBrowserCompat.MediaItem item : ((ProviderFragment) list).items) {
                System.out.println("  " + item.getDescription().getTitle() + "  " + item.getDescription().getMediaUri());
            }
        }
        // The state prints as its PlaybackStateCompat number, for example 3 for playing.
        System.out.println("Playing: " + ScreenTestSupport.service.playbackManager.loadedMediaId + " ("
                + ScreenTestSupport.service.mSession.getController().getPlaybackState().getState() + ")");
    }
}
