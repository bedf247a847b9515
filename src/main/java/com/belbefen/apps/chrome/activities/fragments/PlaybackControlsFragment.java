/*
 * Shows a mini player bar that mirrors and drives the activity's MediaControllerCompat. onStart
 * fills the views from the controller's current metadata and playback state, then registers
 * mediaCallback; onStop unregisters it, so the bar follows the session only while the fragment is
 * started. State changes pick the play or pause icon and show or hide buttons from the session's
 * allowed actions. Metadata changes load the art with Glide and set the title. Taps go back
 * through the same controller's transport controls, or open LocalPlayerActivity for the art or
 * title, and initViews must have filled the view fields before any update runs.
 */
package com.belbefen.apps.chrome.activities.fragments;

import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belbefen.apps.chrome.utils.MediaFileUtils;

import com.belbefen.apps.chrome.LocalPlayerActivity;
import com.belbefen.apps.chrome.R;

public class PlaybackControlsFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = PlaybackControlsFragment.class.getSimpleName();
    /**
     * Icon URI string last handed to Glide, compared with each new metadata's icon so the image is
     * reloaded only when it changes.
     */
    public String iconUrl;
    public ImageView playPauseButton,previousButton, nextButton, rewindButton, fastForwardButton, mediaImage;
    public TextView titleText;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_playback_controls;
    }

    /**
     * Returns early when the fragment is detached, the activity is finishing or no state is given.
     * Only PLAYING and PAUSED change the icon, so BUFFERING or STOPPED keep whichever icon was
     * last set. Each button's visibility follows one bit of getActions(): for example, actions
     * holding ACTION_PLAY_PAUSE but not ACTION_SKIP_TO_NEXT show play/pause and hide next.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {
        if (getActivity() == null || getActivity().isFinishing() || state == null || !isAdded()) {
            return;
        }

        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                playPauseButton.setImageResource(R.drawable.pause);
                break;

            case PlaybackStateCompat.STATE_PAUSED:
                playPauseButton.setImageResource(R.drawable.play);
                break;
        }

        if ((state.getActions() & PlaybackStateCompat.ACTION_PLAY_PAUSE) == 0) {
            playPauseButton.setVisibility(View.GONE);
        } else {
            playPauseButton.setVisibility(View.VISIBLE);
        }

        if ((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) == 0) {
            nextButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }

        if ((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == 0) {
            previousButton.setVisibility(View.GONE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }
        // Fast-forward and rewind are hidden on every state update, whatever actions the session
        // allows.
        fastForwardButton.setVisibility(View.GONE);
        rewindButton.setVisibility(View.GONE);
    }

    /**
     * Any exception while reading the description or starting the image load is printed and
     * swallowed, so a failing item can leave the previous title and art on screen.
     */
    private void updateMetadata(MediaMetadataCompat metadata) {
        if (getActivity() == null || getActivity().isFinishing() || metadata == null) {
            return;
        }
        try {

            // A missing icon becomes null, and TextUtils.equals treats two nulls as equal, so
            // going from no icon to no icon skips the reload.
            String newIconUrl = metadata.getDescription().getIconUri() == null ? null : metadata.getDescription().getIconUri().toString();

            if (!TextUtils.equals(newIconUrl, iconUrl)) {

                iconUrl = newIconUrl;
                // Glide shows the placeholder that MediaFileUtils picks for this description while
                // the image loads.
                Glide.with(getActivity())
                        .load(metadata.getDescription().getIconUri())
                        .apply(new RequestOptions()
                                .placeholder(MediaFileUtils.getDefaultIcon(metadata.getDescription())))
                        .into(mediaImage);
            }
            // The title is set on every metadata change, even when the icon is unchanged.
            titleText.setText(metadata.getDescription().getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A single instance is shared by registration and unregistration, so that unregisterCallback
     * in onStop removes the very object onStart added.
     */
    public final MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updatePlaybackState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            updateMetadata(metadata);
        }
    };

    /**
     * Every view sends its clicks to onClick, which tells them apart by view id.
     */
    @Override
    public void initViews() {
        titleText = findView(R.id.mediaTitle);
        mediaImage = findView(R.id.currentMedia);
        fastForwardButton = findView(R.id.fastForward);
        rewindButton = findView(R.id.rewind);
        playPauseButton = findView(R.id.playPause);
        previousButton = findView(R.id.previous);
        nextButton = findView(R.id.next);

        titleText.setOnClickListener(this);
        mediaImage.setOnClickListener(this);
        fastForwardButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        mediaImage.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Pushes the controller's present metadata and state into the views before registering, so the
     * bar is filled without waiting for the next change. Does nothing if the activity has no
     * controller.
     */
    public void registerMediaCallback() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            updateMetadata(controller.getMetadata());
            updatePlaybackState(controller.getPlaybackState());
            controller.registerCallback(mediaCallback);
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        // Taps before the activity has a controller do nothing.
        if (controller == null)
            return;
        // A missing playback state counts as STATE_NONE, which the play/pause case treats like
        // stopped and answers with play().
        PlaybackStateCompat playbackState = controller.getPlaybackState();
        final int state = playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState();

        switch (v.getId()) {
            case R.id.currentMedia:
            case R.id.mediaTitle:
                // REORDER_TO_FRONT brings an existing LocalPlayerActivity forward instead of
                // stacking a new copy on top.
                Intent intent = new Intent(getActivity(), LocalPlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.playPause:

                // For example, PAUSED, STOPPED or NONE sends play(); BUFFERING, CONNECTING or
                // PLAYING sends pause(); any other state, such as ERROR, sends nothing.
                if (state == PlaybackStateCompat.STATE_PAUSED ||
                        state == PlaybackStateCompat.STATE_STOPPED ||
                        state == PlaybackStateCompat.STATE_NONE) {
                    controller.getTransportControls().play();

                } else if (state == PlaybackStateCompat.STATE_BUFFERING ||
                        state == PlaybackStateCompat.STATE_CONNECTING || state == PlaybackStateCompat.STATE_PLAYING) {
                    controller.getTransportControls().pause();

                }
                break;
            case R.id.previous:
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().skipToPrevious();
                break;
            case R.id.next:
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().skipToNext();
                break;
            case R.id.fastForward:
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().fastForward();
                break;
            case R.id.rewind:
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().rewind();
                break;
        }
    }

    /**
     * Registration happens only if the activity already has a controller at start; otherwise the
     * fragment does not follow the session until a later onStart finds one.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (MediaControllerCompat.getMediaController(getActivity()) != null) {
            registerMediaCallback();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The callback is unregistered whether or not the activity is finishing.
        if (getActivity() == null) {
            return;
        }

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            controller.unregisterCallback(mediaCallback);
        }
    }

}
