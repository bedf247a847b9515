package com.connectsdk.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A piece of media found to cast: its link (which is also its media id), title and type. */
public class CastMediaInfo {
    private final String url;
    private final String title;
    private final String mimeType;

    /**
     * Only url is required; title and mime type may be null.
     */
    public CastMediaInfo(@NonNull String url, @Nullable String title, @Nullable String mimeType) {
        this.url = url;
        this.title = title;
        this.mimeType = mimeType;
    }

    /** The media's link. */
    @NonNull
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }
}
