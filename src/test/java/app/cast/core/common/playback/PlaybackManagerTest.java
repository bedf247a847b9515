/*
 * Robolectric tests of the music service's playback manager, driven through its media session
 * callback the way a controller would drive it. Items are queued by letter, each ten seconds long,
 * and the main looper's clock is advanced so that they play out. The tests check the queue order
 * and what the repeat modes do at its ends. They also check that shuffle visits each item once
 * starting from the current one, and that the service stops itself only after playback has been
 * paused for fifteen minutes.
 */
package app.cast.core.common.playback;

import static com.belbefen.apps.chrome.services.MusicServiceTest.idle;
import static com.belbefen.apps.chrome.services.MusicServiceTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import app.cast.core.common.media.MetadataStore;

import com.belbefen.apps.chrome.services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackManagerTest {
    private MusicService service;
    private MediaSessionCompat.Callback session;

    @Before
    public void create() {
        service = Robolectric.buildService(MusicService.class).create().get();
        // Calls go straight to the session callback, so no controller or binding is needed.
        session = service.playbackManager.getMediaSessionCallback();
    }

    /** Queues items of ten seconds each, named by their letters. */
    private void queue(String names) {
        for (char name : names.toCharArray()) {
            // Name 'a' becomes media id "qa", which current() reads back as the display title.
            Bundle item = media("q" + name, 10000);
            session.onAddQueueItem(MetadataStore.fromBundle("content://test/q" + name, item).getDescription());
        }
    }

    private String current() {
        return service.playbackManager.musicProvider.getCurrentMusic().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
    }

    private int state() {
        return service.mSession.getController().getPlaybackState().getState();
    }

    private static void playFor(int seconds) {
        // Advances the main looper's clock and runs whatever playback posted for that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void queuePlaysInOrderAndRepeatDecidesWhatFollowsTheEnds() {
        queue("abc");
        session.onPlay();
        idle();
        assertEquals("qa", current());
        // Eleven seconds runs past the first ten-second item, so playback moves on to the second.
        playFor(11);
        assertEquals("qb", current());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        session.onSkipToNext();
        session.onSkipToNext();
        assertEquals("qc", current());
        // With repeat off, playing past the last item stops playback.
        playFor(11);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());

        session.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        // With repeat all, next from the last item wraps to the first, and previous from the first
        // wraps back to the last.
        session.onSkipToNext();
        assertEquals("qa", current());
        session.onSkipToPrevious();
        assertEquals("qc", current());

        session.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        idle();
        // With repeat one, the item that ends is played again and playback keeps going.
        playFor(11);
        assertEquals("qc", current());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void shufflePlaysEveryItemOnceFromTheCurrentOne() {
        queue("abcd");
        // Index 2 is "qc", so the shuffle starts from it.
        session.onSkipToQueueItem(2);
        Set<String> played = new HashSet<>();
        session.onSetShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        played.add(current());
        for (int i = 0; i < 3; i++) {
            session.onSkipToNext();
            played.add(current());
        }
        assertEquals(4, played.size());
        // Once all four items have been visited, next stays on the last one.
        String last = current();
        session.onSkipToNext();
        assertEquals(last, current());

        session.onSetShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
        session.onSkipToQueueItem(1);
        session.onSkipToNext();
        // With shuffle off, queue order returns: item 1 is "qb", so next is "qc".
        assertEquals("qc", current());
    }

    @Test
    public void serviceStopsItselfFifteenMinutesAfterPlaybackStops() {
        Bundle film = media("film", 3600000);
        session.onPlayFromMediaId("content://test/film", film);
        idle();
        // Sixteen minutes of playing does not count toward the stop timer.
        playFor(16 * 60);
        assertFalse(shadowOf(service).isStoppedBySelf());

        session.onPause();
        playFor(14 * 60);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Fourteen plus two minutes after the pause passes fifteen minutes.
        playFor(2 * 60);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
