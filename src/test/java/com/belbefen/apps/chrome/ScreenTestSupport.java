package com.belbefen.apps.chrome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import app.cast.core.common.media.MetadataStore;

import com.belbefen.apps.chrome.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screens' tests need of Android beyond Robolectric: MusicService running and bound as
 * Android binds it, and the media session reached by a screen's controller. Robolectric's
 * framework MediaController reaches no session, so its transport controls are handed to the
 * service's session callback, and the session's metadata and queue are shown to the screen's
 * controller.
 */
public class ScreenTestSupport {
    /**
     * Set by bind and read by ShadowTransportControls on every command, so a screen must not send
     * commands before a service is bound.
     */
    public static MusicService service;

    public static MusicService startMusicService() {
        return bind(Robolectric.buildService(MusicService.class).create().get());
    }

    /** Lets the screens bind to the running service. */
    public static MusicService bind(MusicService running) {
        Application app = RuntimeEnvironment.getApplication();
        service = running;
        // Robolectric hands this binder to every bindService call for MusicService. The binder is
        // built with the browser interface action, as a media browser connection does.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /** Runs what is due on the main thread, animations included. */
    public static void idle() {
        // One second of looper time covers delayed posts and short animations. The clock moves
        // forward by a second on every call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Hands the session's current item to the screen's controller, as Android would. */
    public static void showSessionMetadata(Activity activity) {
        // Looked up by the id the playback manager has loaded, so an item must be loaded before
        // this is called.
        MediaMetadataCompat metadata = MetadataStore.getInstance(activity).get(service.playbackManager.loadedMediaId);
        MediaController controller = (MediaController) MediaControllerCompat.getMediaController(activity).getMediaController();
        ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged((android.media.MediaMetadata) metadata.getMediaMetadata());
        idle();
    }

    /** Hands the session's queue to the screen's controller, as Android would. */
    public static void showSessionQueue(Activity activity) {
        List<MediaSession.QueueItem> queue = new ArrayList<>();
        // The framework controller's callback takes framework queue items, so each compat item is
        // unwrapped.
        for (MediaSessionCompat.QueueItem item : service.playbackManager.musicProvider.queue) {
            queue.add((MediaSession.QueueItem) item.getQueueItem());
        }
        MediaController controller = (MediaController) MediaControllerCompat.getMediaController(activity).getMediaController();
        // The queue goes to every callback the screen has registered, so the screen must already
        // be following the session.
        for (MediaController.Callback callback : ((ShadowMediaController) Shadow.extract(controller)).getCallbacks()) {
            callback.onQueueChanged(queue);
        }
        idle();
    }

    /**
     * Sends each framework transport command to the service's session callback. The callback is
     * fetched on each call, so it follows whichever service was bound last.
     */
    @Implements(MediaController.TransportControls.class)
    public static class ShadowTransportControls {
        private static MediaSessionCompat.Callback session() {
            return service.playbackManager.getMediaSessionCallback();
        }

        @Implementation
        protected void play() {
            session().onPlay();
        }

        @Implementation
        protected void pause() {
            session().onPause();
        }

        @Implementation
        protected void stop() {
            session().onStop();
        }

        @Implementation
        protected void seekTo(long position) {
            session().onSeekTo(position);
        }

        @Implementation
        protected void skipToNext() {
            session().onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            session().onSkipToPrevious();
        }

        @Implementation
        protected void fastForward() {
            session().onFastForward();
        }

        @Implementation
        protected void rewind() {
            session().onRewind();
        }

        @Implementation
        protected void skipToQueueItem(long id) {
            session().onSkipToQueueItem(id);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            session().onPlayFromMediaId(mediaId, extras);
        }

        /** MediaControllerCompat sends the repeat and shuffle modes as the compat session's custom actions. */
        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            // Repeat and shuffle arrive as these custom actions with an int argument. Any other
            // action is passed on unchanged.
            if (MediaSessionCompat.ACTION_SET_REPEAT_MODE.equals(action)) {
                session().onSetRepeatMode(args.getInt(MediaSessionCompat.ACTION_ARGUMENT_REPEAT_MODE));
            } else if (MediaSessionCompat.ACTION_SET_SHUFFLE_MODE.equals(action)) {
                session().onSetShuffleMode(args.getInt(MediaSessionCompat.ACTION_ARGUMENT_SHUFFLE_MODE));
            } else {
                session().onCustomAction(action, args);
            }
        }
    }
}
