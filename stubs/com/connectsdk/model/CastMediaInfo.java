package com.connectsdk.model;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;

import java.util.List;

/**
 * Small replacement for the Connect SDK (not served): a media item found to be cast, as the
 * browser hands it to the player.
 */
public class CastMediaInfo extends MediaInfo {
    public CastMediaInfo(String url, String mimeType, String title, String description, List<ImageInfo> images) {
        super(url, mimeType, title, description, images);
    }

    /** The id the item is played under: its link. */
    public String j() {
        return getUrl();
    }
}
