/*
 * Wraps at most one MediaPlayer at a time. play releases the old one, prepares a new one
 * asynchronously and reports BUFFERING; onPrepared then seeks to the start position and starts the
 * player, unless a pause came first. prepared gates every call on the player. Until it is set, the
 * position is the stored start position, and pause, resume and seek only change fields that
 * onPrepared reads. State changes, errors and the end of a file all reach the callback.
 */
package app.cast.core.common.playback;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.belbefen.apps.chrome.utils.Logger;
import com.belbefen.apps.chrome.utils.MediaFileUtils;

/**
 * Plays on this device with Android's MediaPlayer. An image has nothing to play: it counts as
 * playing while the local player screen shows it.
 */
public class LocalPlayback implements Playback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public static final String TAG = "LocalPlayback";

    public final Context context;
    public MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and release; mediaPlayer is not touched unless it is set.
     */
    public boolean prepared;
    /**
     * The position to seek to once prepared, and the one reported until then; an image keeps it
     * for as long as it is shown.
     */
    public long startPosition;
    public int state = PlaybackStateCompat.STATE_NONE;
    public Callback callback;

    public LocalPlayback(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void stop(boolean notifyListeners) {
        release();
        state = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
    }

    @Override
    public void play(MediaMetadataCompat item, long position) {
        release();
        startPosition = position;
        // An image gets no MediaPlayer: it goes straight to PLAYING, and prepared stays false, so
        // the other calls only change state.
        if (MediaFileUtils.isImage(MediaFileUtils.getMimeType(item))) {
            setState(PlaybackStateCompat.STATE_PLAYING);
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).build());
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setDataSource(context, Uri.parse(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
            mediaPlayer.prepareAsync();
            // BUFFERING lasts until onPrepared, or until onError ends it instead.
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (Exception e) {
            // A missing or unreadable URI ends here, as an error of the playback.
            Logger.error(e);
            fail(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void pause() {
        // Before preparing there is nothing to pause, but the PAUSED state still tells onPrepared
        // not to start.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        setState(PlaybackStateCompat.STATE_PAUSED);
    }

    @Override
    public void resume() {
        // Resumed before preparing, the state becomes PLAYING and onPrepared starts the player as
        // usual.
        if (prepared) {
            mediaPlayer.start();
        }
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public void seekTo(long position) {
        if (prepared) {
            // MediaPlayer takes the position as an int of ms. Before preparing, the target
            // replaces the start position, so onPrepared seeks there.
            mediaPlayer.seekTo((int) position);
        } else {
            startPosition = position;
        }
    }

    @Override
    public long getCurrentStreamPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : startPosition;
    }

    @Override
    public int getState() {
        return state;
    }

    /** Plays on this device: nothing stays connected once it stops. */
    @Override
    public boolean isConnected() {
        return false;
    }

    /** This device shows no subtitles, so there is none to take away. */
    @Override
    public void onSubtitleUnavailable() {
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only a position past zero needs a seek; a fresh player starts at 0.
        if (startPosition > 0) {
            mp.seekTo((int) startPosition);
        }
        // Paused while it was still loading: it waits for resume.
        if (state == PlaybackStateCompat.STATE_PAUSED) {
            return;
        }
        mp.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The state is left as it was; the callback decides whether another item plays or playback
        // stops.
        if (callback != null) {
            callback.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.debug(TAG, "MediaPlayer error " + what + " " + extra);
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The state is reported again unchanged, so listeners publish the position the seek
        // reached.
        setState(state);
    }

    private void fail(String error) {
        // With the player released, getCurrentStreamPosition falls back to startPosition.
        release();
        state = PlaybackStateCompat.STATE_ERROR;
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void setState(int newState) {
        // Listeners are told even when the state has not changed.
        state = newState;
        if (callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared in every case, including when there was no player, so an image or a failed load
        // never counts as prepared.
        prepared = false;
    }
}
