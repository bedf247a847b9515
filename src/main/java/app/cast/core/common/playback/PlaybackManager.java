/*
 * Sits between the media session, the MusicProvider queue and one active Playback. Session
 * commands move the queue's current item and call play, which starts the playback; the playback's
 * callbacks come back here, and each path ends in updatePlaybackState, which publishes a
 * PlaybackStateCompat with the actions allowed now. loadedMediaId tells a resume of the held item
 * apart from a new start. Positions go into the history through the item's DISC_NUMBER, and play
 * reads that field back as the start position. switchToPlayback swaps the active playback and
 * carries the item and its position across.
 */
package app.cast.core.common.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import app.cast.core.common.media.MetadataStore;

import com.belbefen.apps.chrome.model.HistoryProvider;
import com.belbefen.apps.chrome.utils.MediaFileUtils;

/**
 * Answers the media session's commands: plays the queue's items on the active Playback, keeps
 * the repeat and shuffle modes, publishes the playback state and records what plays, with its
 * position, in the history.
 */
public class PlaybackManager implements Playback.Callback {
    /** How far fast-forward and rewind move, in ms. */
    public static final long SKIP_MS = 10000;

    public final Context context;
    public final PlaybackServiceCallback serviceCallback;
    public final MusicProvider musicProvider;
    public final MediaSessionCallback mediaSessionCallback = new MediaSessionCallback();
    /**
     * Replaced by switchToPlayback; only the active playback has this manager as its callback.
     */
    public Playback playback;
    /**
     * Set through setMediaSession; the repeat and shuffle commands write to it, so it must be set
     * before they arrive.
     */
    public MediaSessionCompat session;
    /** The media id the playback holds, paused or playing. */
    public String loadedMediaId;

    public PlaybackManager(Context context, PlaybackServiceCallback serviceCallback,
                           MusicProvider musicProvider, Playback playback) {
        this.context = context;
        this.serviceCallback = serviceCallback;
        this.musicProvider = musicProvider;
        this.playback = playback;
        // The first playback reports here from the start; later ones are hooked up in
        // switchToPlayback.
        playback.setCallback(this);
    }

    public Playback getPlayback() {
        return playback;
    }

    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return mediaSessionCallback;
    }

    public void setMediaSession(MediaSessionCompat session) {
        this.session = session;
    }

    /** Resumes the paused current item, or plays it; with none current, the queue's first. */
    public void handlePlayRequest() {
        if (musicProvider.current == null) {
            // With no current item, skip(1) moves from index -1 to the first of the play order,
            // which under shuffle is a random item; an empty queue leaves current null, and
            // nothing plays.
            musicProvider.skip(1);
        }
        MediaMetadataCompat item = musicProvider.getCurrentMusic();
        if (item == null) {
            return;
        }
        // Only a paused playback still holding this same item resumes; otherwise the item is
        // loaded afresh, from the position in its DISC_NUMBER.
        if (playback.getState() == PlaybackStateCompat.STATE_PAUSED
                && TextUtils.equals(item.getDescription().getMediaId(), loadedMediaId)) {
            serviceCallback.onPlaybackStarted();
            playback.resume();
        } else {
            play(item);
        }
    }

    public void handlePauseRequest() {
        int state = playback.getState();
        // A stopped, paused or failed playback is left alone. The position is recorded after the
        // pause, so it is where playback halted.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            playback.pause();
            recordPosition();
            serviceCallback.onPlaybackStopped();
        }
    }

    /** Stops; an error given ends in the error state with it as the message. */
    public void handleStopRequest(String error) {
        // The position is recorded before stop, since stopping releases the player and its
        // position with it.
        recordPosition();
        // stop notifies no one here; the single state update comes at the end and carries the
        // error, if there is one.
        playback.stop(false);
        loadedMediaId = null;
        serviceCallback.onPlaybackStopped();
        updatePlaybackState(error);
    }

    public void updatePlaybackState(String error) {
        int state = playback.getState();
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(getAvailableActions());
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, error);
            // An error overrides the playback's own state: whenever a message is given,
            // STATE_ERROR is published.
            state = PlaybackStateCompat.STATE_ERROR;
        }
        // The position is stamped with elapsed realtime and a speed of 1.0, so session clients can
        // move it on themselves.
        builder.setState(state, playback.getCurrentStreamPosition(), 1.0f, SystemClock.elapsedRealtime());
        if (musicProvider.current != null) {
            builder.setActiveQueueItemId(musicProvider.current.getQueueId());
        }
        serviceCallback.onPlaybackStateChanged(builder.build());
        // A NONE state leaves the notification as it is.
        if (state != PlaybackStateCompat.STATE_NONE) {
            serviceCallback.refreshNotification();
        }
    }

    /**
     * Makes the given playback the active one; an item that was playing goes on there from the
     * same position when resumePlaying is set.
     */
    public void switchToPlayback(Playback next, boolean resumePlaying) {
        Playback previous = playback;
        // The same playback just gets the callback again; nothing is stopped or replayed.
        if (previous == next) {
            next.setCallback(this);
            return;
        }
        // State and position are read before stop, which resets both.
        int state = previous.getState();
        long position = previous.getCurrentStreamPosition();
        // The callback is dropped before stop, so nothing the old playback reports from now on
        // reaches this manager.
        previous.setCallback(null);
        previous.stop(false);
        playback = next;
        next.setCallback(this);
        MediaMetadataCompat item = musicProvider.getCurrentMusic();
        // Only a loaded item that was playing or buffering carries over, at the position read
        // above: a local item playing at 42000 ms starts on the route at 42000.
        if (resumePlaying && item != null && loadedMediaId != null && (state == PlaybackStateCompat.STATE_PLAYING
                || state == PlaybackStateCompat.STATE_BUFFERING)) {
            next.play(item, position);
        } else {
            // Otherwise nothing is loaded on the new playback, so the next play request starts the
            // item afresh.
            loadedMediaId = null;
            updatePlaybackState(null);
        }
    }

    @Override
    public void onCompletion() {
        // Repeat-one plays the item again; otherwise the next one plays, if there is one.
        if (musicProvider.repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE || musicProvider.skip(1)) {
            play(musicProvider.getCurrentMusic());
        } else {
            // At the end of the play order without repeat-all, playback stops and the loaded item
            // is cleared.
            handleStopRequest(null);
        }
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        // Every state report rebuilds the whole published state, position and actions included.
        updatePlaybackState(null);
    }

    @Override
    public void onError(String error) {
        // The item no longer counts as loaded, so the next play request loads it again instead of
        // resuming.
        loadedMediaId = null;
        serviceCallback.onPlaybackStopped();
        updatePlaybackState(error);
    }

    /** Loads the item and plays it; a history item goes on where it was left (DISC_NUMBER). */
    private void play(MediaMetadataCompat item) {
        // loadedMediaId is set before the playback starts, so callbacks that arrive during play
        // already see the new item.
        loadedMediaId = item.getDescription().getMediaId();
        serviceCallback.onPlaybackStarted();
        HistoryProvider.recordPlayback(context, item.getBundle());
        // getLong gives 0 when DISC_NUMBER is absent, so an item with no kept position starts at
        // the beginning.
        playback.play(item, item.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER));
    }

    /** Keeps where the loaded item is, so history can take it up there. */
    private void recordPosition() {
        MediaMetadataCompat item = musicProvider.getCurrentMusic();
        // Only the item the playback holds is recorded; a current item chosen but not yet played
        // would otherwise get another item's position.
        if (item != null && TextUtils.equals(item.getDescription().getMediaId(), loadedMediaId)) {
            HistoryProvider.recordPlayback(context, new MediaMetadataCompat.Builder(item)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, playback.getCurrentStreamPosition())
                    .build().getBundle());
        }
    }

    private long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
                | PlaybackStateCompat.ACTION_SET_REPEAT_MODE | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE;
        // Skipping needs at least two items in the queue; repeat-all over a single item gets no
        // skip actions.
        if (musicProvider.queue.size() > 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        MediaMetadataCompat item = musicProvider.getCurrentMusic();
        // An image has no time to move in.
        if (item != null && !MediaFileUtils.isImage(MediaFileUtils.getMimeType(item))) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_FAST_FORWARD
                    | PlaybackStateCompat.ACTION_REWIND;
        }
        return actions;
    }

    /** MusicService's hooks for the playback going on and off and its state. */
    public interface PlaybackServiceCallback {
        void onPlaybackStarted();

        void onPlaybackStopped();

        void onPlaybackStateChanged(PlaybackStateCompat state);

        void refreshNotification();
    }

    /** The media session's transport and queue commands. */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            handlePlayRequest();
        }

        /** Extras holding a media URI are the item's metadata, as the providers publish it. */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Extras without a media URI are ignored, and the media must then already be in the
            // MetadataStore.
            MediaMetadataCompat metadata = extras != null && extras.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
                    ? MetadataStore.fromBundle(mediaId, extras) : null;
            if (musicProvider.setCurrentItem(mediaId, metadata)) {
                play(musicProvider.getCurrentMusic());
            } else {
                // A null or unknown media id stops playback with an error that names it.
                handleStopRequest("Unknown media " + mediaId);
            }
        }

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            onAddQueueItem(description, -1);
        }

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description, int index) {
            // Metadata already kept for the id wins over what the description carries.
            MediaMetadataCompat known = musicProvider.store.get(description.getMediaId());
            musicProvider.addItem(known != null ? known : MetadataStore.fromDescription(description), index);
            // The state is published again because the queue size decides the skip actions.
            updatePlaybackState(null);
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            musicProvider.removeItem(description.getMediaId());
            updatePlaybackState(null);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            // An unknown queue id changes nothing.
            if (musicProvider.setCurrentQueueItem(id)) {
                play(musicProvider.getCurrentMusic());
            }
        }

        @Override
        public void onSkipToNext() {
            // At either end of the play order without repeat-all, nothing happens and the current
            // item plays on.
            if (musicProvider.skip(1)) {
                play(musicProvider.getCurrentMusic());
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (musicProvider.skip(-1)) {
                play(musicProvider.getCurrentMusic());
            }
        }

        @Override
        public void onPause() {
            handlePauseRequest();
        }

        @Override
        public void onStop() {
            handleStopRequest(null);
        }

        @Override
        public void onSeekTo(long position) {
            // A negative target is taken as 0: rewinding at 4000 ms asks for -6000 and seeks to 0.
            playback.seekTo(Math.max(0, position));
            updatePlaybackState(null);
        }

        @Override
        public void onFastForward() {
            // Moves SKIP_MS on from the position now; a target past the item's length is left to
            // the playback.
            onSeekTo(playback.getCurrentStreamPosition() + SKIP_MS);
        }

        @Override
        public void onRewind() {
            onSeekTo(playback.getCurrentStreamPosition() - SKIP_MS);
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            // The repeat mode lives in MusicProvider, where onCompletion and skip read it; the
            // session only mirrors it.
            musicProvider.repeatMode = repeatMode;
            session.setRepeatMode(repeatMode);
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            // Turning shuffle on builds a new order with the current item first, so what plays now
            // is unchanged.
            musicProvider.setShuffleMode(shuffleMode);
            session.setShuffleMode(shuffleMode);
        }
    }
}
