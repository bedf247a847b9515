package app.cast.core.common.playback;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * What PlaybackManager drives: the player of this device (LocalPlayback) or a selected media
 * route (RoutePlayback). States are PlaybackStateCompat states.
 */
public interface Playback {

    /** Stops and releases what it holds; the listeners hear of it only when asked. */
    void stop(boolean notifyListeners);

    /** Loads the item and plays it from the position (ms). */
    void play(MediaMetadataCompat item, long position);

    /**
     * Pauses the item where it is; resume continues from there.
     */
    void pause();

    /** Continues the paused item. */
    void resume();

    /**
     * Moves to the position, in ms.
     */
    void seekTo(long position);

    /**
     * The position in ms at this moment.
     */
    long getCurrentStreamPosition();

    int getState();

    default boolean isPlaying() {
        return getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /** True while it plays to a device that stays connected without this app playing. */
    boolean isConnected();

    /** The chosen subtitle can't be had: play on without one. */
    void onSubtitleUnavailable();

    void setCallback(Callback callback);

    interface Callback {
        /**
         * The item played to its end.
         */
        void onCompletion();

        /**
         * The state is a PlaybackStateCompat state.
         */
        void onPlaybackStatusChanged(int state);

        void onError(String error);
    }
}
