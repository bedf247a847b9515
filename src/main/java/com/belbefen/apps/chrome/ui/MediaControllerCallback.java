/*
 * Forwards the media session changes that a controller reports to the activity given at
 * construction, so that screen can redraw its player; each callback serves that one activity for
 * its whole life.
 */
package com.belbefen.apps.chrome.ui;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.belbefen.apps.chrome.activities.BaseActivity;

/**
 * Hands the media session's state and metadata changes to the screen's hooks.
 */
public class MediaControllerCallback extends MediaControllerCompat.Callback {
    private final BaseActivity activity;

    public MediaControllerCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        // A null playback state is dropped here, so the activity's hook only gets real states;
        // metadata, below, is passed on even when null.
        if (state != null) {
            activity.onPlaybackStateChanged(state);
        }
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        activity.onMediaMetadataChanged(metadata);
    }
}
