package com.connectsdk.core;

/**
 * Small replacement for the Connect SDK (not served): a subtitle track, by its link.
 */
public class SubtitleInfo {
    private final String url;

    public SubtitleInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
