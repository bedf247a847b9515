/*
 * Plays local media through MusicService's session. onCreate leaves early when a remote route is
 * selected, and otherwise builds a media browser for MusicService. onStart connects it, and once
 * connected a controller is built from the session token and registered so its callbacks refresh
 * the title, art and play/pause icon. Button clicks go to the controller's transport controls.
 * onStop unregisters the callback and disconnects, so the next onStart builds a fresh controller.
 */
package com.belbefen.apps.chrome;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;

import com.belbefen.apps.chrome.activities.AbstractBaseActivity;
import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;
import com.belbefen.apps.chrome.services.MusicService;
import com.belbefen.apps.chrome.utils.Logger;
import com.bumptech.glide.Glide;

/**
 * The local player screen, opened from the media session and the mini controls: the current
 * item's picture and title with previous, play/pause and next, through MusicService's session.
 * While a receiver is selected it hands on to the full-screen player.
 */
public class LocalPlayerActivity extends AbstractBaseActivity implements View.OnClickListener {
    /**
     * Null only when onCreate finished early. finish() inside onCreate sends the activity straight
     * to onDestroy, so onStart and onStop never see it null.
     */
    public MediaBrowserCompat mediaBrowser;
    public ImageView artView;
    public ImageView playPauseButton;
    public TextView titleView;

    /**
     * Kept in a field so that onStop can unregister the same instance that attachController
     * registered.
     */
    public final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            showState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            showMetadata(metadata);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaRouter.RouteInfo route = MediaRouter.getInstance(this).getSelectedRoute();
        // The device's own route and Bluetooth routes both count as local playback. Any other
        // selected route, such as a cast receiver, leaves this screen.
        if (!route.isDefault() && !route.isBluetooth()) {
            // While a receiver plays, the full-screen player controls it.
            startActivity(new Intent(this, FullScreenPlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
            return;
        }
        setContentView(R.layout.activity_local_player);
        // connect is not called here but in onStart. The trailing null means no root hints are
        // passed.
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        attachController();
                    }
                }, null);
    }

    @Override
    public void initContent() {
        artView = findViewById(R.id.currentMedia);
        titleView = findViewById(R.id.mediaTitle);
        playPauseButton = findViewById(R.id.playPause);
        // Previous, next and play/pause all share this activity's onClick, which tells them apart
        // by view id.
        playPauseButton.setOnClickListener(this);
        findViewById(R.id.previous).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mediaBrowser.isConnected()) {
            // Connecting is asynchronous; the controller is attached only later, in onConnected.
            mediaBrowser.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null when the browser never connected or attachController failed, so there is nothing to
        // unregister.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        mediaBrowser.disconnect();
    }

    @Override
    public void onClick(View v) {
        // Until attachController succeeds there is no controller, so clicks are ignored.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.previous) {
            controller.getTransportControls().skipToPrevious();
        } else if (id == R.id.next) {
            controller.getTransportControls().skipToNext();
        } else if (controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
            controller.getTransportControls().pause();
        } else {
            controller.getTransportControls().play();
        }
    }

    private void attachController() {
        try {
            // The constructor can throw RemoteException. The catch then only logs it, leaves no
            // controller set, and the buttons stay inert.
            MediaControllerCompat controller = new MediaControllerCompat(this, mediaBrowser.getSessionToken());
            // Registering the controller with the activity is what lets getMediaController(this)
            // in onClick and onStop find it.
            MediaControllerCompat.setMediaController(this, controller);
            controller.registerCallback(controllerCallback);
            // The callback fires only on later changes, so the current item and state are pushed
            // to the views once here.
            showMetadata(controller.getMetadata());
            showState(controller.getPlaybackState());
        } catch (RemoteException e) {
            Logger.logException(e);
        }
    }

    private void showMetadata(MediaMetadataCompat metadata) {
        // Skips the update once finish has been called, so no title or image load reaches a
        // closing screen.
        if (metadata == null || isFinishing()) {
            return;
        }
        titleView.setText(metadata.getDescription().getTitle());
        // Glide loads the item's icon uri into artView asynchronously.
        Glide.with(this).load(metadata.getDescription().getIconUri()).into(artView);
    }

    private void showState(PlaybackStateCompat state) {
        // A null state counts as not playing and shows the play icon.
        boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
