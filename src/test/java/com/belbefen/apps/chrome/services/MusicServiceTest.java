/*
 * Tests MusicService as a media browser service. A MediaBrowserCompat connects to it through a
 * binder registered with Robolectric, and a MediaControllerCompat reads the session's playback
 * state. Commands go straight to the session callback taken from the service's playback manager.
 * Items come from media, which also registers a duration for each item's link with Robolectric's
 * media player so the player can prepare it. Each command is followed by idle before the resulting
 * state is read.
 */
package com.belbefen.apps.chrome.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import app.cast.core.common.media.MetadataStore;

import com.belbefen.apps.chrome.model.HistoryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MusicService service;
    private MediaControllerCompat client;
    private MediaSessionCompat.Callback session;

    /** A playable item as the providers publish it. */
    public static Bundle media(String name, int durationMs) {
        String uri = "http://localhost/" + name + ".mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(uri)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        Bundle bundle = new Bundle();
        bundle.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "content://test/" + name);
        bundle.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri);
        bundle.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, name);
        bundle.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "video/mp4");
        bundle.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        return bundle;
    }

    /**
     * Robolectric runs queued main-looper work only when idled; the tests call this after each
     * command so callbacks and state changes land before the assertions.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void connect() throws Exception {
        // create() runs the service's onCreate before its binder is taken.
        service = Robolectric.buildService(MusicService.class).create().get();
        ComponentName name = new ComponentName(app, MusicService.class);
        // Any bind to this component now receives the binder that onBind returns for the
        // browser-service intent, which is the one MediaBrowserCompat.connect binds.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // The connection completes only after queued main-looper work runs, so idle comes before
        // the isConnected check.
        idle();
        assertTrue(browser.isConnected());
        // The controller built from the session token reads state, repeat and shuffle from the
        // service's session.
        client = new MediaControllerCompat(app, browser.getSessionToken());
        // Robolectric's framework MediaController does not carry transport controls to the
        // session, so the test hands them to the session's callback as the session would.
        session = service.playbackManager.getMediaSessionCallback();
    }

    private int state() {
        // The state the session last published.
        return client.getPlaybackState().getState();
    }

    @Test
    public void playsPausesSeeksSkipsAndStopsAnItemFromItsMediaId() {
        Bundle first = media("first", 60000);
        session.onPlayFromMediaId(first.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), first);
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("first", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Playing an item adds a row to the history provider, found here by its title.
        try (Cursor c = app.getContentResolver().query(HistoryProvider.CONTENT_URI, null, "DISPLAY_TITLE=?", new String[]{"first"}, null)) {
            assertEquals(1, c.getCount());
        }

        session.onPause();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // Seeking while paused; the published position follows to 30000.
        session.onSeekTo(30000);
        idle();
        assertEquals(30000, client.getPlaybackState().getPosition());

        Bundle second = media("second", 60000);
        // The second item is queued by its description, built from the bundle by
        // MetadataStore.fromBundle; skipping next moves to it, and skipping previous returns to
        // first.
        session.onAddQueueItem(MetadataStore.fromBundle(second.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), second).getDescription());
        session.onSkipToNext();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("second", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        session.onSkipToPrevious();
        idle();
        assertEquals("first", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Repeat and shuffle are read back without idle, so the test expects them to be published
        // at once.
        session.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        session.onSetShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, client.getRepeatMode());
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, client.getShuffleMode());

        session.onStop();
        idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void startCommandsStoreMetadataSeekAndPause() {
        MediaMetadataCompat clip = MetadataStore.fromBundle("content://test/clip", media("clip", 60000));
        // The metadata arrives in the FromIntent command under DEFAULT_DATA; playing its media id
        // with null extras then relies on what the service kept from that command.
        service.onStartCommand(new Intent("FromIntent").putExtra("DEFAULT_DATA", clip), 0, 1);
        session.onPlayFromMediaId("content://test/clip", null);
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // START_POSITION is sent as a long, and the playback reports the same 20000 afterwards.
        service.onStartCommand(new Intent(MusicService.ACTION_POSITION_UPDATE).putExtra("START_POSITION", 20000L), 0, 2);
        idle();
        assertEquals(20000, service.playbackManager.getPlayback().getCurrentStreamPosition());

        // CMD_PAUSE is sent as the CMD_NAME extra of ACTION_CMD.
        service.onStartCommand(new Intent(MusicService.ACTION_CMD).putExtra(MusicService.CMD_NAME, MusicService.CMD_PAUSE), 0, 3);
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    @Test
    public void unplayableOrUnknownMediaEndsInTheErrorState() {
        Bundle broken = media("broken", 60000);
        // The link is replaced with one that has no registered media info, and the test expects
        // the error state.
        broken.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "http://localhost/missing.mp4");
        session.onPlayFromMediaId("content://test/broken", broken);
        idle();
        assertEquals(PlaybackStateCompat.STATE_ERROR, state());

        // A media id with null extras and no stored metadata ends in the error state, with an
        // error message that names the id.
        session.onPlayFromMediaId("content://test/nothing", null);
        idle();
        assertEquals(PlaybackStateCompat.STATE_ERROR, state());
        assertEquals("Unknown media content://test/nothing", client.getPlaybackState().getErrorMessage().toString());
    }
}
