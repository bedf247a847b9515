/*
 * Drives the full-screen player against a real music service started through ScreenTestSupport.
 * Tests call the service's session callback directly to load and queue media, then check that the
 * screen's seek bar, texts and buttons follow the session and that each button changes playback
 * state, position, queue item, or repeat and shuffle mode. The play helper builds the activity
 * with the current item's description, and the main looper is idled after each click and sleep so
 * that posted work runs before assertions are made. Further tests cover the queue fragment, the
 * subtitle dialog fed by files beside a local film, the subtitle explorer activity, and
 * downloading a clip from a loopback HTTP server into the application's storage folder.
 */
package com.belbefen.apps.chrome.activities;

import static com.belbefen.apps.chrome.ScreenTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.cast.core.common.media.MetadataStore;

import b.h.a.a.a.QueueFragment;

import core.lib.common.app.models.FileEntry;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.ScreenTestSupport;
import com.belbefen.apps.chrome.services.MusicService;
import com.belbefen.apps.chrome.services.MusicServiceTest;
import com.belbefen.apps.chrome.utils.SuperRecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ShadowTransportControls.class)
public class FullScreenPlayerActivityTest {
    /**
     * Set fresh in each setUp; tests read its playback manager and session directly.
     */
    private MusicService service;
    /**
     * Calling this callback reaches the playback manager without going through a media controller.
     */
    private MediaSessionCompat.Callback session;

    @Before
    public void setUp() {
        service = ScreenTestSupport.startMusicService();
        session = service.playbackManager.getMediaSessionCallback();
    }

    /**
     * Reads the state through the service session's controller, so it is what clients of the
     * session see.
     */
    private int state() {
        return service.mSession.getController().getPlaybackState().getState();
    }

    /** Plays the first item with the others queued after it, then opens the player on it. */
    private FullScreenPlayerActivity play(Bundle... items) {
        // The first bundle starts playback by its media id, and the whole bundle is passed along
        // as the play call's extras.
        session.onPlayFromMediaId(items[0].getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), items[0]);
        for (int i = 1; i < items.length; i++) {
            // The remaining bundles are turned into descriptions through MetadataStore and
            // appended to the queue in argument order.
            session.onAddQueueItem(MetadataStore.fromBundle(items[i].getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), items[i]).getDescription());
        }
        // Idles before building the activity so that the music provider's current item is the
        // first one.
        idle();
        // The activity receives the current item's description as its CURRENT_MEDIA_DESCRIPTION
        // extra.
        FullScreenPlayerActivity activity = Robolectric.buildActivity(FullScreenPlayerActivity.class,
                new Intent().putExtra(AbstractBaseActivity.CURRENT_MEDIA_DESCRIPTION,
                        service.playbackManager.musicProvider.getCurrentMusic().getDescription())).setup().get();
        idle();
        // Pushes the session's metadata into the activity; the title and seek bar checks in the
        // tests depend on it.
        ScreenTestSupport.showSessionMetadata(activity);
        return activity;
    }

    @Test
    public void followsTheSessionAndEachButtonSendsItsCommand() {
        // Both items last 60000 ms, so the seek bar maximum is 60000 and the end text reads 01:00.
        FullScreenPlayerActivity activity = play(MusicServiceTest.media("first", 60000), MusicServiceTest.media("second", 60000));
        assertEquals("first", activity.getSupportActionBar().getTitle().toString());
        assertEquals(60000, activity.seekBar.getMax());
        assertEquals("01:00", activity.endText.getText().toString());
        assertEquals(activity.pauseDrawable, activity.playPauseButton.getDrawable());

        // The timer moves the seek bar while it plays.
        sleep(300);
        assertTrue(activity.seekBar.getProgress() > 0);

        // A click while playing pauses playback and switches the button to the play drawable.
        click(activity, R.id.playPause);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals(activity.playDrawable, activity.playPauseButton.getDrawable());
        // Letting the seek bar go seeks there.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(activity.seekBar).getOnSeekBarChangeListener();
        // The listener is driven by hand in the order a drag would use: start tracking, set the
        // progress, stop tracking.
        seek.onStartTrackingTouch(activity.seekBar);
        activity.seekBar.setProgress(30000);
        seek.onStopTrackingTouch(activity.seekBar);
        idle();
        // A position of 30000 ms shows as 00:30 in the start text.
        assertEquals("00:30", activity.startText.getText().toString());
        assertEquals(30000, position());
        // Fast forward moves 10 s, from 30000 to 40000, and rewind brings it back to 30000; both
        // happen while paused.
        click(activity, R.id.fastForward);
        assertEquals(40000, position());
        click(activity, R.id.rewind);
        assertEquals(30000, position());
        click(activity, R.id.playPause);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals(activity.pauseDrawable, activity.playPauseButton.getDrawable());

        click(activity, R.id.next);
        assertEquals("content://test/second", service.playbackManager.loadedMediaId);
        ScreenTestSupport.showSessionMetadata(activity);
        assertEquals("second", activity.getSupportActionBar().getTitle().toString());
        click(activity, R.id.previous);
        assertEquals("content://test/first", service.playbackManager.loadedMediaId);

        // Each repeat click steps to the next mode, in the order one, all, none.
        for (int mode : new int[]{PlaybackStateCompat.REPEAT_MODE_ONE, PlaybackStateCompat.REPEAT_MODE_ALL, PlaybackStateCompat.REPEAT_MODE_NONE}) {
            click(activity, R.id.repeat);
            assertEquals(mode, service.playbackManager.musicProvider.repeatMode);
        }
        // Shuffle toggles between all and none.
        click(activity, R.id.shuffle);
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, service.playbackManager.musicProvider.shuffleMode);
        click(activity, R.id.shuffle);
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_NONE, service.playbackManager.musicProvider.shuffleMode);

        // Stop both ends playback and finishes the screen.
        click(activity, R.id.stop);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theQueueListsTheSessionsItemsAndPlaysTheChosenOne() {
        // Three items give queue positions 0, 1 and 2.
        FullScreenPlayerActivity activity = play(MusicServiceTest.media("first", 60000), MusicServiceTest.media("second", 60000),
                MusicServiceTest.media("third", 60000));
        // The queue menu item shows the queue fragment in dummyLayout; the same item removes it
        // again at the end.
        shadowOf(activity).clickMenuItem(R.id.queue);
        idle();
        // Pushes the session's queue into the activity so the fragment has items to list.
        ScreenTestSupport.showSessionQueue(activity);
        QueueFragment queue = (QueueFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dummyLayout);
        List<String> titles = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : queue.queue) {
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        assertEquals(asList("first", "second", "third"), titles);
        // Position 2 is the third item; clicking its row must make the service load and play it.
        queue.list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals("content://test/third", service.playbackManager.loadedMediaId);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        shadowOf(activity).clickMenuItem(R.id.queue);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.dummyLayout));
    }

    /** Plays a local film with a subtitle in use and other files beside it, and opens the subtitle dialog. */
    private FullScreenPlayerActivity openSubtitles() throws Exception {
        // The film and the candidate subtitle files all sit in one Movies folder under external
        // storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        new File(Environment.getExternalStorageDirectory(), ".private").mkdirs();
        folder.mkdirs();
        // The test below expects only film.srt and other.vtt to be offered from these; film.mp4 is
        // the media, and .hidden.vtt and notes.txt are left out.
        for (String name : new String[]{"film.mp4", "film.srt", "other.vtt", ".hidden.vtt", "notes.txt"}) {
            new File(folder, name).createNewFile();
        }
        String film = new File(folder, "film.mp4").getAbsolutePath();
        // Registers a one-minute duration for the film's path so Robolectric's media player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(film), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Bundle item = MusicServiceTest.media("film", 60000);
        item.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, film);
        // The compilation key holds the subtitle in use; the dialog lists its file name, film.vtt,
        // right after None.
        item.putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, "http://localhost/film.vtt");
        item.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 0);
        FullScreenPlayerActivity activity = play(item);
        // Clears the services started so far, so sentSubtitle reads only what the dialog sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        click(activity, R.id.subTitle);
        return activity;
    }

    private static Intent sentSubtitle() {
        // Takes the oldest started-service intent not yet read and checks that it is a
        // subtitle-track command.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicService.ACTION_SUBTITLE_TRACK, sent.getAction());
        return sent;
    }

    @Test
    public void theSubtitleDialogListsNoneTheCurrentAndTheFilesBesideTheMediaAndSendsTheChosenOne() throws Exception {
        FullScreenPlayerActivity activity = openSubtitles();
        // Rows are read in adapter order, and each row's title view holds the name shown.
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            names.add(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        // The first two rows have a fixed order; the files after them are compared as a set, so
        // their order is not checked.
        assertEquals(asList("None", "film.vtt"), names.subList(0, 2));
        assertEquals(new HashSet<>(asList("film.srt", "other.vtt")), new HashSet<>(names.subList(2, names.size())));

        // Choosing other.vtt sends its full path as DEFAULT_DATA together with SUBTITLE_AVAILABLE
        // 0.
        rows.findViewHolderForAdapterPosition(names.indexOf("other.vtt")).itemView.performClick();
        Intent sent = sentSubtitle();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/other.vtt").getPath(), sent.getStringExtra("DEFAULT_DATA"));
        assertEquals(0, sent.getIntExtra("SUBTITLE_AVAILABLE", -1));

        // Reopening the dialog and choosing row 0, None, sends SUBTITLE_AVAILABLE -1; the default
        // of 0 makes a missing extra fail the check.
        click(activity, R.id.subTitle);
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(-1, sentSubtitle().getIntExtra("SUBTITLE_AVAILABLE", 0));

        // the list takes a new empty text, and lets go of its adapter
        SuperRecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        list.setEmptyTextAndNotify("None", true);
        list.swapAdapter(null, true);
        list.setAdapter(null);
        assertNull(list.getAdapter());
    }

    @Test
    public void aSubtitleAddedFromTheExplorerIsSent() throws Exception {
        // The dialog's neutral button starts the subtitle explorer for a result.
        FullScreenPlayerActivity activity = openSubtitles();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // The recorded request is used to build a real SubtitleExplorer so its listing can be
        // checked.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Storage write permission is granted before the explorer starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SubtitleExplorer> explorer = Robolectric.buildActivity(SubtitleExplorer.class, request).setup();
        SubtitleExplorer screen = explorer.get();
        // At the top level only Movies is listed; inside it only the two subtitle files appear,
        // and back returns to the top level.
        assertEquals(asList("Movies"), names(screen));
        tap(screen, 0);
        assertEquals(asList("film.srt", "other.vtt"), names(screen));
        screen.onBackPressed();
        assertEquals(asList("Movies"), names(screen));
        // Row 0 opens Movies again, and row 1 inside it is other.vtt, which finishes the explorer
        // with a result.
        tap(screen, 0);
        tap(screen, 1);
        assertTrue(screen.isFinishing());

        // Hands the explorer's result back to the player, which then sends the chosen path to the
        // service.
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/other.vtt").getPath(), sentSubtitle().getStringExtra("DEFAULT_DATA"));
    }

    @Test
    public void theDownloadButtonFetchesTheMediaIntoTheStorageFolderAndTheTrackerKeepsIt() throws Exception {
        byte[] clip = "not really a film".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free loopback port; the handler answers /clip.mp4 with
        // the fixed bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, clip.length);
            exchange.getResponseBody().write(clip);
            exchange.close();
        });
        server.start();
        try {
            Uri link = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4");
            CastApplication app = (CastApplication) RuntimeEnvironment.getApplication();
            // Media info for the link lets the player prepare the clip.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, link), new ShadowMediaPlayer.MediaInfo(60000, 0));
            Bundle item = MusicServiceTest.media("clip", 60000);
            item.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, link.toString());
            FullScreenPlayerActivity activity = play(item);
            // The subtitle button opens the dialog whose positive button starts the download.
            click(activity, R.id.subTitle);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Polls up to 250 times with 20 ms sleeps, about 5 s in all, until the tracker reports
            // the link as downloaded.
            for (int i = 0; i < 250 && !app.getDownloadTracker().isDownloaded(link); i++) {
                sleep(20);
            }
            assertTrue(app.getDownloadTracker().isDownloaded(link));
            // Saved names end in _clip.mp4; exactly one must exist, and its bytes must match what
            // the server sent.
            File[] saved = new File(app.storageDir, CastApplication.DOWNLOADS_DIR_NAME).listFiles((dir, name) -> name.endsWith("_clip.mp4"));
            assertEquals(1, saved.length);
            assertArrayEquals(clip, Files.readAllBytes(saved[0].toPath()));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    private static void tap(SubtitleExplorer explorer, int row) {
        // Idles first so the explorer's list has its rows laid out before the tap.
        idle();
        explorer.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    private static List<String> names(SubtitleExplorer explorer) {
        List<String> names = new ArrayList<>();
        // Names come from the explorer's entries rather than from its views.
        for (FileEntry entry : explorer.entries) {
            names.add(entry.name);
        }
        return names;
    }

    private long position() {
        // Reads the position from the playback object rather than from the session state.
        return service.playbackManager.getPlayback().getCurrentStreamPosition();
    }

    private static void click(FullScreenPlayerActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after each click so the work the click posts runs before the next assertion.
        idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption fails the test as an AssertionError.
            throw new AssertionError(e);
        }
        // Idles after sleeping so that timers which fired during the sleep run.
        idle();
    }
}
