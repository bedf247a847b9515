package com.connectsdk.core;

/**
 * Small replacement for the Connect SDK (not served): a picture of a media item, by its link.
 */
public class ImageInfo {
    private final String url;

    public ImageInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
