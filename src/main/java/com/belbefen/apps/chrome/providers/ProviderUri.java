package com.belbefen.apps.chrome.providers;

import android.net.Uri;

/** A browsable item's media id, which the providers build as their own content URI. */
public class ProviderUri {

    public static Uri parse(String mediaId) {
        // The media id is already a URI, so it is parsed as it stands.
        return Uri.parse(mediaId);
    }
}
