/*
 * Turns the media router's remote playback control intents into calls on a concrete controller's
 * play, pause, resume, seek, stop and status. Each request is answered with a result bundle built
 * from the shared state, position, duration and item id. The subclass commands finish
 * asynchronously, and reply hands their outcome to the main thread's handler, where a successful
 * command may set the new state before the callback gets the result. then chains one receiver
 * command after another, so a failure anywhere still answers the original request.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.Collections;
import java.util.UUID;

/**
 * The route controllers' common part: answers the media router's remote playback requests (play,
 * pause, resume, seek, stop, status) with the item status of the receiver, which each controller
 * tells and asks in the receiver's own protocol. Answers go back on the main thread.
 */
public abstract class ReceiverRouteController extends MediaRouteProvider.RouteController {
    /**
     * Every result names this one session.
     */
    public static final String SESSION_ID = "1";
    public final Context context;
    /**
     * Answers to the router are posted here, on the main looper, whatever thread the receiver's
     * answer came on.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A fresh random id for each play request, reported in every result.
     */
    public String itemId;
    /** The receiver's MediaItemStatus state, its position and the item's duration (ms). */
    public int state = MediaItemStatus.PLAYBACK_STATE_PENDING;
    public long position;
    public long duration;

    public ReceiverRouteController(Context context) {
        this.context = context;
    }

    public abstract void play(MediaInfo media, ResponseListener<Object> reply);

    public abstract void pause(ResponseListener<Object> reply);

    public abstract void resume(ResponseListener<Object> reply);

    public abstract void seek(long position, ResponseListener<Object> reply);

    public abstract void stop(ResponseListener<Object> reply);

    /** Asks the receiver for its state, position and duration. */
    public abstract void status(ResponseListener<Object> reply);

    /** Leaving the route stops what plays there. */
    @Override
    public void onUnselect() {
        // No callback waits for this stop; on success the state becomes canceled.
        stop(reply(null, MediaItemStatus.PLAYBACK_STATE_CANCELED));
    }

    @Override
    public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
        // Only remote playback requests that carry an action are taken; returning false leaves the
        // request unhandled here.
        if (!intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) || intent.getAction() == null) {
            return false;
        }
        // Read for every action, though only play and seek use it; when absent it is 0.
        long position = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0);
        switch (intent.getAction()) {
            case MediaControlIntent.ACTION_PLAY:
                // A new item starts pending at the requested position and becomes buffering once
                // the receiver accepts the play.
                itemId = UUID.randomUUID().toString();
                this.position = position;
                state = MediaItemStatus.PLAYBACK_STATE_PENDING;
                play(media(intent, position), reply(callback, MediaItemStatus.PLAYBACK_STATE_BUFFERING));
                return true;
            case MediaControlIntent.ACTION_PAUSE:
                pause(reply(callback, MediaItemStatus.PLAYBACK_STATE_PAUSED));
                return true;
            case MediaControlIntent.ACTION_RESUME:
                resume(reply(callback, MediaItemStatus.PLAYBACK_STATE_PLAYING));
                return true;
            case MediaControlIntent.ACTION_SEEK:
                // The position is stored at once, before the receiver confirms, and the -1 makes
                // the reply keep the state.
                this.position = position;
                seek(position, reply(callback, -1));
                return true;
            case MediaControlIntent.ACTION_STOP:
                stop(reply(callback, MediaItemStatus.PLAYBACK_STATE_CANCELED));
                return true;
            case MediaControlIntent.ACTION_GET_STATUS:
                // Status also keeps the state in reply, since the subclass's status updates the
                // fields itself before answering.
                status(reply(callback, -1));
                return true;
            default:
                // Any other action returns false.
                return false;
        }
    }

    /** The item as the receivers take it, with its subtitle (COMPILATION) when one was chosen. */
    public static MediaInfo media(Intent intent, long position) {
        Bundle metadata = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA);
        // A request without metadata still builds an item, with a null title, no art and a
        // duration of 0.
        metadata = metadata == null ? new Bundle() : metadata;
        String art = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        MediaInfo media = new MediaInfo(intent.getDataString(), intent.getType(),
                metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE), null,
                art == null ? Collections.<ImageInfo>emptyList() : Collections.singletonList(new ImageInfo(art)));
        media.setPosition(position);
        media.setDuration(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        // The subtitle link travels in the COMPILATION key, and an empty or missing value attaches
        // none.
        String subtitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_COMPILATION);
        if (!TextUtils.isEmpty(subtitle)) {
            media.setSubtitleInfo(new SubtitleInfo(subtitle));
        }
        return media;
    }

    public static boolean isImage(MediaInfo media) {
        // A null MIME type counts as not an image, while image/jpeg counts as one.
        return media.getMimeType() != null && media.getMimeType().startsWith("image");
    }

    /** Answers the request once the receiver has: on success the state becomes newState (-1 keeps it). */
    public ResponseListener<Object> reply(final MediaRouter.ControlRequestCallback callback, final int newState) {
        return new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                handler.post(() -> {
                    // A negative newState leaves the state as the subclass set it.
                    if (newState >= 0) {
                        state = newState;
                    }
                    if (callback != null) {
                        callback.onResult(result());
                    }
                });
            }

            @Override
            public void onError(ServiceCommandError error) {
                handler.post(() -> {
                    // Errors never change the state; the callback gets the message, or null when
                    // no error object came.
                    if (callback != null) {
                        callback.onError(error == null ? null : error.getMessage(), null);
                    }
                });
            }
        };
    }

    /** What comes after a command the receiver took, with its answer. */
    public interface Next {
        void run(Object answer);
    }

    /** Runs next once the receiver took a command; its failure answers the request. */
    public static ResponseListener<Object> then(final Next next, final ResponseListener<Object> reply) {
        return new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object answer) {
                // On success only next runs and reply is not told, so next must answer the request
                // itself or chain further.
                next.run(answer);
            }

            @Override
            public void onError(ServiceCommandError error) {
                reply.onError(error);
            }
        };
    }

    /**
     * Built from the fields at the time of the call, so it includes a state set just before in
     * reply.
     */
    public Bundle result() {
        Bundle data = new Bundle();
        data.putString(MediaControlIntent.EXTRA_SESSION_ID, SESSION_ID);
        data.putString(MediaControlIntent.EXTRA_ITEM_ID, itemId);
        data.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, new MediaItemStatus.Builder(state)
                .setContentPosition(position).setContentDuration(duration).build().asBundle());
        return data;
    }
}
