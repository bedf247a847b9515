package com.belbefen.apps.chrome.media;

import android.support.v4.media.MediaBrowserCompat;

/**
 * A screen that holds the connection to the media browser service.
 */
public interface MediaBrowserProvider {
    /**
     * Returns the browser the screen holds, so its connection is shared.
     */
    MediaBrowserCompat getMediaBrowser();
}
