package com.belbefen.apps.chrome.ui;

import android.support.v4.media.MediaBrowserCompat;

import com.belbefen.apps.chrome.activities.BaseActivity;

/**
 * Once the screen is connected to the media browser service, attaches its media session.
 */
public class BrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
    private final BaseActivity activity;

    public BrowserConnectionCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnected() {
        // The session token is only available once connected, so attaching waits for this
        // callback.
        BaseActivity.attachMediaSession(activity, BaseActivity.mediaBrowserOf(activity).getSessionToken());
    }
}
