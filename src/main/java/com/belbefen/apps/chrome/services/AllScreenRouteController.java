/*
 * Drives an All Screen receiver by handing each command to an AllScreenRouteService built from the
 * route's DeviceInfo. Selecting and releasing the route open and close the service's connection.
 * Play picks the image call or the media call by MIME type. Status asks the service for its play
 * state, then copies the position and duration the service keeps into the inherited fields.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.net.Uri;

import androidx.mediarouter.media.MediaItemStatus;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.AllScreenRouteService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/**
 * Plays on an All Screen receiver (announced over mDNS, or an Amazon device found over UPnP)
 * through {@link AllScreenRouteService}'s HTTP calls; its state comes from /playback-info.
 */
public class AllScreenRouteController extends ReceiverRouteController {
    public final AllScreenRouteService service;

    public AllScreenRouteController(Context context, DeviceInfo info) {
        super(context);
        Uri url = Uri.parse(info.getApplicationUrl());
        ServiceDescription description = new ServiceDescription(AllScreenRouteService.ID, info.getId(), url.getHost());
        description.setPort(url.getPort() > 0 ? url.getPort() : info.getPort());
        description.setFriendlyName(info.getName());
        // The device id keys both the service description and its config.
        service = new AllScreenRouteService(description, new ServiceConfig(info.getId()));
    }

    @Override
    public void onSelect() {
        service.connect();
    }

    @Override
    public void onRelease() {
        service.disconnect();
    }

    @Override
    public void play(MediaInfo media, ResponseListener<Object> reply) {
        MediaPlayer.LaunchListener launched = launched(reply);
        if (isImage(media)) {
            service.displayImage(media, launched);
        } else {
            service.playMedia(media, false, launched);
        }
    }

    @Override
    public void pause(ResponseListener<Object> reply) {
        service.pause(reply);
    }

    @Override
    public void resume(ResponseListener<Object> reply) {
        // Resuming maps to the service's play call, not to play above, which would start a new
        // item.
        service.play(reply);
    }

    @Override
    public void seek(long position, ResponseListener<Object> reply) {
        service.seek(position, reply);
    }

    @Override
    public void stop(ResponseListener<Object> reply) {
        service.stop(reply);
    }

    @Override
    public void status(final ResponseListener<Object> reply) {
        // Position and duration are read off the service's fields once its play state arrives, so
        // they hold whatever the service last recorded.
        service.getPlayState(new MediaControl.PlayStateListener() {
            @Override
            public void onSuccess(MediaControl.PlayStateStatus playState) {
                state = state(playState, state);
                position = service.playbackPosition;
                duration = service.mediaDuration;
                reply.onSuccess(playState);
            }

            @Override
            public void onError(ServiceCommandError error) {
                reply.onError(error);
            }
        });
    }

    /** The receiver's play state as a MediaItemStatus state; none known keeps the old one. */
    public static int state(MediaControl.PlayStateStatus playState, int old) {
        // A null status keeps the caller's state instead of resetting it.
        if (playState == null) {
            return old;
        }
        switch (playState) {
            case Playing:
                return MediaItemStatus.PLAYBACK_STATE_PLAYING;
            case Paused:
                return MediaItemStatus.PLAYBACK_STATE_PAUSED;
            case Finished:
                return MediaItemStatus.PLAYBACK_STATE_FINISHED;
            default:
                // Any status not listed counts as buffering, so the item shows as loading rather
                // than ended.
                return MediaItemStatus.PLAYBACK_STATE_BUFFERING;
        }
    }

    /**
     * Adapts a launch callback to a plain ResponseListener, passing the launch object or the error
     * through. RokuRouteController uses it as well.
     */
    public static MediaPlayer.LaunchListener launched(final ResponseListener<Object> reply) {
        return new MediaPlayer.LaunchListener() {
            @Override
            public void onSuccess(MediaPlayer.MediaLaunchObject launch) {
                reply.onSuccess(launch);
            }

            @Override
            public void onError(ServiceCommandError error) {
                reply.onError(error);
            }
        };
    }
}
