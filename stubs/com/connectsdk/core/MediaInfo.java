package com.connectsdk.core;

import java.util.List;

/**
 * Small replacement for the Connect SDK (not served): a media item sent to a receiver, with its
 * link, mime type, title, description, pictures, start position, duration and subtitle.
 */
public class MediaInfo {
    private final String url;
    private final String mimeType;
    private final String title;
    private final String description;
    private final List<ImageInfo> images;
    private long position;
    private long duration;
    private SubtitleInfo subtitleInfo;

    public MediaInfo(String url, String mimeType, String title, String description, List<ImageInfo> images) {
        this.url = url;
        this.mimeType = mimeType;
        this.title = title;
        this.description = description;
        this.images = images;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<ImageInfo> getImages() {
        return images;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public SubtitleInfo getSubtitleInfo() {
        return subtitleInfo;
    }

    public void setSubtitleInfo(SubtitleInfo subtitleInfo) {
        this.subtitleInfo = subtitleInfo;
    }
}
