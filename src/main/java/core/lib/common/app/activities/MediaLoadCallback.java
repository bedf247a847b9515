/*
 * Finishes loading a link the screen was given. Both outcomes first dismiss the loading dialog,
 * found by the simple name of LoadingFragment. On success it asks the screen's media controller to
 * play the media id, with the caller's params merged with the metadata. On failure it logs the
 * intent's data and the exception, and shows a toast if the screen is still open.
 */
package core.lib.common.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.utils.Logger;

import core.lib.common.app.activities.fragments.LoadingFragment;

/**
 * Ends the loading spinner of a link the screen was given, then plays the media it resolved to,
 * or says it couldn't.
 */
public class MediaLoadCallback {
    private final MediaBrowserActivity activity;
    private final Intent intent;

    public MediaLoadCallback(MediaBrowserActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    private void dismissLoading() {
        DialogFragment loading = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LoadingFragment.class.getSimpleName());
        // If no loading dialog is showing, nothing is dismissed.
        if (loading != null) {
            loading.dismissAllowingStateLoss();
        }
    }

    public void onMediaLoaded(MediaMetadataCompat metadata, Bundle params) {
        dismissLoading();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        // The dialog is dismissed even then, but playback is skipped when the screen is closing or
        // has no connected controller.
        if (activity.isFinishing() || controller == null) {
            return;
        }
        Bundle extras = new Bundle(params);
        // Metadata is added after the params are copied, so a metadata key replaces a params key
        // of the same name.
        extras.putAll(metadata.getBundle());
        controller.getTransportControls().playFromMediaId(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), extras);
    }

    public void onMediaLoadFailed(Exception e) {
        dismissLoading();
        Logger.log("Could not load " + intent.getDataString());
        Logger.logException(e);
        if (!activity.isFinishing()) {
            Toast.makeText(activity, R.string.media_load_failed, Toast.LENGTH_LONG).show();
        }
    }
}
