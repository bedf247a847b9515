package com.belbefen.apps.chrome.activities;

import static com.belbefen.apps.chrome.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.SeekBar;

import app.cast.core.common.media.MetadataStore;

import b.h.a.a.a.QueueFragment;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.ScreenTestSupport;
import com.belbefen.apps.chrome.services.MusicService;
import com.belbefen.apps.chrome.services.MusicServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ShadowTransportControls.class)
public class FullScreenPlayerActivityTest {
    private MusicService service;
    private MediaSessionCompat.Callback session;

    @Before
    public void setUp() {
        service = ScreenTestSupport.startMusicService();
        session = service.playbackManager.getMediaSessionCallback();
    }

    private int state() {
        return service.mSession.getController().getPlaybackState().getState();
    }

    /** Plays the first item with the others queued after it, then opens the player on it. */
    private FullScreenPlayerActivity play(Bundle... items) {
        session.onPlayFromMediaId(items[0].getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), items[0]);
        for (int i = 1; i < items.length; i++) {
            session.onAddQueueItem(MetadataStore.fromBundle(items[i].getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), items[i]).getDescription());
        }
        idle();
        FullScreenPlayerActivity activity = Robolectric.buildActivity(FullScreenPlayerActivity.class,
                new Intent().putExtra(AbstractBaseActivity.CURRENT_MEDIA_DESCRIPTION,
                        service.playbackManager.musicProvider.getCurrentMusic().getDescription())).setup().get();
        idle();
        ScreenTestSupport.showSessionMetadata(activity);
        return activity;
    }

    @Test
    public void followsTheSessionAndEachButtonSendsItsCommand() {
        FullScreenPlayerActivity activity = play(MusicServiceTest.media("first", 60000), MusicServiceTest.media("second", 60000));
        assertEquals("first", activity.getSupportActionBar().getTitle().toString());
        assertEquals(60000, activity.seekBar.getMax());
        assertEquals("01:00", activity.endText.getText().toString());
        assertEquals(activity.pauseDrawable, activity.playPauseButton.getDrawable());

        // The timer moves the seek bar while it plays.
        sleep(300);
        assertTrue(activity.seekBar.getProgress() > 0);

        click(activity, R.id.playPause);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals(activity.playDrawable, activity.playPauseButton.getDrawable());
        // Letting the seek bar go seeks there.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(activity.seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(activity.seekBar);
        activity.seekBar.setProgress(30000);
        seek.onStopTrackingTouch(activity.seekBar);
        idle();
        assertEquals("00:30", activity.startText.getText().toString());
        assertEquals(30000, position());
        click(activity, R.id.fastForward);
        assertEquals(40000, position());
        click(activity, R.id.rewind);
        assertEquals(30000, position());
        click(activity, R.id.playPause);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals(activity.pauseDrawable, activity.playPauseButton.getDrawable());

        click(activity, R.id.next);
        assertEquals("content://test/second", service.playbackManager.loadedMediaId);
        click(activity, R.id.previous);
        assertEquals("content://test/first", service.playbackManager.loadedMediaId);

        for (int mode : new int[]{PlaybackStateCompat.REPEAT_MODE_ONE, PlaybackStateCompat.REPEAT_MODE_ALL, PlaybackStateCompat.REPEAT_MODE_NONE}) {
            click(activity, R.id.repeat);
            assertEquals(mode, service.playbackManager.musicProvider.repeatMode);
        }
        click(activity, R.id.shuffle);
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, service.playbackManager.musicProvider.shuffleMode);
        click(activity, R.id.shuffle);
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_NONE, service.playbackManager.musicProvider.shuffleMode);

        click(activity, R.id.stop);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theQueueListsTheSessionsItemsAndPlaysTheChosenOne() {
        FullScreenPlayerActivity activity = play(MusicServiceTest.media("first", 60000), MusicServiceTest.media("second", 60000),
                MusicServiceTest.media("third", 60000));
        shadowOf(activity).clickMenuItem(R.id.queue);
        idle();
        ScreenTestSupport.showSessionQueue(activity);
        QueueFragment queue = (QueueFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dummyLayout);
        List<String> titles = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : queue.queue) {
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        assertEquals(asList("first", "second", "third"), titles);
        queue.list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals("content://test/third", service.playbackManager.loadedMediaId);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        shadowOf(activity).clickMenuItem(R.id.queue);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.dummyLayout));
    }

    private long position() {
        return service.playbackManager.getPlayback().getCurrentStreamPosition();
    }

    private static void click(FullScreenPlayerActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }
}
