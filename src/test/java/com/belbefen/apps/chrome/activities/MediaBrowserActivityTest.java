/*
 * Exercises the main browsing screen against a running music service: which fragment it opens
 * first, the drawer's sources and the lists each one shows, opening folders and playing items, and
 * links arriving through VIEW intents or the paste dialog, including while the screen is stopped.
 * Screens are built through start(), which writes the OPEN_APP and LAST_PROVIDER preferences
 * first, so each test chooses what appears. Helpers select drawer items and tabs and read titles
 * from the ProviderFragment in the main content area. Content is seeded through a fake media store
 * provider, files on external storage, and the history and saved playlist providers.
 */
package com.belbefen.apps.chrome.activities;

import static com.belbefen.apps.chrome.ScreenTestSupport.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.belbefen.apps.chrome.LocalPlayerActivity;
import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.ScreenTestSupport;
import com.belbefen.apps.chrome.model.HistoryProvider;
import com.belbefen.apps.chrome.providers.FakeMediaStore;
import com.belbefen.apps.chrome.providers.local.SavedPlaylistProvider;
import com.belbefen.apps.chrome.services.MusicServiceTest;
import com.belbefen.apps.chrome.ui.fragments.IptvFragment;
import com.belbefen.apps.chrome.ui.fragments.ProviderFragment;
import com.google.android.material.tabs.TabLayout;
import com.belbefen.apps.chrome.ui.fragments.GalleryFragment;
import com.belbefen.apps.chrome.ui.fragments.HistoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ShadowTransportControls.class)
public class MediaBrowserActivityTest {

    /**
     * Every test needs the service; the playback checks read ScreenTestSupport.service.
     */
    @Before
    public void setUp() {
        ScreenTestSupport.startMusicService();
    }

    /**
     * Holds the controller from the last start() call, so a test can pause and stop that screen
     * later.
     */
    private ActivityController<MediaBrowserActivity> controller;

    private MediaBrowserActivity start(String openApp) {
        // commit() writes before the activity is built, so the values are in place when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OPEN_APP", openApp).putInt("LAST_PROVIDER", R.id.gallery).commit();
        // ACTION_MAIN launches the screen without a link.
        controller = Robolectric.buildActivity(MediaBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        return controller.get();
    }

    private Fragment shown(MediaBrowserActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void startShowsTheDrawerWithEverySource() {
        MediaBrowserActivity activity = start("1");
        // Robolectric draws no frames: the drawer's slide finishes at the next draw.
        activity.drawerLayout.computeScroll();
        assertTrue(activity.drawerLayout.isDrawerVisible(Gravity.START));
        Menu menu = activity.navigationView.getMenu();
        // All twelve drawer entries must be visible.
        for (int id : new int[]{R.id.gallery, R.id.audio, R.id.explorer, R.id.iptv, R.id.history, R.id.servers,
                R.id.dropBox, R.id.googleDrive, R.id.googlePlus, R.id.pastLink, R.id.webBrowser, R.id.settings}) {
            assertTrue(menu.findItem(id).isVisible());
        }
    }

    private List<String> titles(MediaBrowserActivity activity) {
        List<String> titles = new ArrayList<>();
        // The cast fails on any screen whose main content is not a ProviderFragment.
        for (MediaBrowserCompat.MediaItem item : ((ProviderFragment) shown(activity)).items) {
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    private List<String> open(MediaBrowserActivity activity, int drawerItem, int tab) {
        // Calls the drawer handler directly, as a tap on that item would.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(drawerItem));
        idle();
        // Every source opened here is expected to show a tabs view in its fragment.
        TabLayout tabs = shown(activity).getView().findViewById(R.id.tabs);
        // Tab 0 is left as it is; any other tab is selected before the titles are read.
        if (tab > 0) {
            tabs.getTabAt(tab).select();
        }
        return titles(activity);
    }

    private static void put(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments alternate between column and value, and every value is stored as a string, so
        // media_type 1 becomes "1".
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    @Test
    public void eachDrawerSourceListsItsProvidersItems() throws Exception {
        // Registers the fake store under the media authority so that MediaStore URIs reach it.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        Uri files = MediaStore.Files.getContentUri("external");
        // media_type 1 is an image; it is listed by title on gallery tab 0 and by its bucket,
        // Holiday, on tab 1.
        put(files, "title", "beach", "media_type", 1, "bucket_id", 1, "bucket_display_name", "Holiday", "_data", "/p/beach.jpg", "mime_type", "image/jpeg");
        // media_type 2 with is_music 1 is a song, so it is listed under the audio source.
        put(files, "title", "Blue", "media_type", 2, "album", "Sky", "album_id", 3, "artist", "Ann", "artist_id", 4, "is_music", 1,
                "_data", "/m/blue.mp3", "mime_type", "audio/mpeg");
        // Makes Music exist so the explorer's root listing contains it.
        new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
        File playlist = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tv.m3u");
        // A one-entry M3U playlist is written to the cache folder for the IPTV source to add
        // later.
        Files.write(playlist.toPath(), "#EXTM3U\n#EXTINF:-1,News\nhttp://tv/news.m3u8\n".getBytes("UTF-8"));
        HistoryProvider.recordPlayback(RuntimeEnvironment.getApplication(), MusicServiceTest.media("watched", 1000));
        put(SavedPlaylistProvider.CONTENT_URI, "PLAYLIST_TITLE", "Road", "DATE_ADDED", 1);

        MediaBrowserActivity activity = start("1");
        assertEquals(asList("beach"), open(activity, R.id.gallery, 0));
        assertEquals(asList("Holiday"), open(activity, R.id.gallery, 1));
        assertEquals(asList("Blue"), open(activity, R.id.audio, 0));
        assertEquals(asList("Road"), open(activity, R.id.audio, 4));
        // The explorer root can list other folders too, so only the presence of Music is checked.
        assertTrue(open(activity, R.id.explorer, 0).contains("Music"));
        assertEquals(asList("watched"), open(activity, R.id.history, 0));
        open(activity, R.id.iptv, 0);
        ((IptvFragment) shown(activity)).addPlaylist(playlist.getPath());
        assertEquals(asList("tv.m3u"), titles(activity));
    }

    @Test
    public void tappingAFolderOpensItAndAMediaItemPlaysIt() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        File song = new File(music, "song.mp3");
        song.createNewFile();
        // Registers a duration for the song so that it can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaBrowserActivity activity = start("1");
        open(activity, R.id.explorer, 0);
        ProviderFragment root = (ProviderFragment) shown(activity);
        // Music is looked up by its title rather than by its position among the root entries.
        root.onItemClicked(root.items.get(titles(activity).indexOf("Music")));
        idle();
        assertEquals(asList("song.mp3"), titles(activity));

        ProviderFragment folder = (ProviderFragment) shown(activity);
        // The folder's only item is song.mp3, and clicking it must start playback in the service.
        folder.onItemClicked(folder.items.get(0));
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, ScreenTestSupport.service.mSession.getController().getPlaybackState().getState());
        // Pushes the session's metadata so the mini controls show the song's title.
        ScreenTestSupport.showSessionMetadata(activity);
        assertTrue(activity.playbackControlsFragment.isVisible());
        assertEquals("song.mp3", activity.playbackControlsFragment.titleText.getText().toString());

        // The mini controls open the local player screen, which shows the same item.
        activity.playbackControlsFragment.titleText.performClick();
        // The click only records the started activity; the test builds that activity here from the
        // recorded intent.
        LocalPlayerActivity player = (LocalPlayerActivity) Robolectric.buildActivity(LocalPlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        ScreenTestSupport.showSessionMetadata(player);
        assertEquals("song.mp3", player.titleView.getText().toString());

        // a tap with no controller does nothing, and a screen that closes stops following the session
        MediaControllerCompat session = MediaControllerCompat.getMediaController(activity);
        // The controller is put back afterwards so that closing the screen can unregister from it.
        MediaControllerCompat.setMediaController(activity, null);
        activity.playbackControlsFragment.playPauseButton.performClick();
        MediaControllerCompat.setMediaController(activity, session);
        activity.finish();
        controller.pause().stop();
        // Reads the framework controller's shadow; an empty callback list means the screen
        // unregistered on stop.
        assertTrue(((ShadowMediaController) Shadow.extract(session.getMediaController())).getCallbacks().isEmpty());
    }

    /** Lets the link load off the main thread until the service plays it. */
    private String waitForPlaying(String mediaId) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 s; on a timeout the state and id assertions that
        // follow fail.
        for (int i = 0; i < 100 && !mediaId.equals(ScreenTestSupport.service.playbackManager.loadedMediaId); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(PlaybackStateCompat.STATE_PLAYING, ScreenTestSupport.service.mSession.getController().getPlaybackState().getState());
        return ScreenTestSupport.service.playbackManager.loadedMediaId;
    }

    @Test
    public void aViewIntentOrAPastedLinkPlaysItsMediaAndAnEmptyLinkIsRefused() throws Exception {
        MusicServiceTest.media("clip", 60000);
        MusicServiceTest.media("pasted", 60000);
        ActivityController<MediaBrowserActivity> controller = Robolectric.buildActivity(MediaBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/clip.mp4"))).setup();
        // The service's loaded id is the link itself.
        assertEquals("http://localhost/clip.mp4", waitForPlaying("http://localhost/clip.mp4"));

        MediaBrowserActivity activity = controller.get();
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.pastLink));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming an empty link must show the empty_link toast and start no activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.empty_link), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.pastLink));
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.link)).setText(" http://localhost/pasted.mp4 ");
        // The pasted text has spaces around it, but the id that ends up playing has none.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The activity the dialog started is delivered back to this same screen as a new intent.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://localhost/pasted.mp4", waitForPlaying("http://localhost/pasted.mp4"));

        // a link that comes while the screen is stopped plays once the screen is back
        MusicServiceTest.media("later", 60000);
        // The link arrives between stop and start; the screen must play it once it is back.
        controller.pause().stop().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/later.mp4")));
        controller.start().resume();
        assertEquals("http://localhost/later.mp4", waitForPlaying("http://localhost/later.mp4"));
    }

    @Test
    public void openAppOpensTheLastSourceOrHistory() {
        // OPEN_APP 0 opens the last source, here gallery as stored by start(); OPEN_APP 2 opens
        // history and also stores history as the last source.
        assertTrue(shown(start("0")) instanceof GalleryFragment);
        assertTrue(shown(start("2")) instanceof HistoryFragment);
        assertEquals(R.id.history, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("LAST_PROVIDER", 0));
    }
}
