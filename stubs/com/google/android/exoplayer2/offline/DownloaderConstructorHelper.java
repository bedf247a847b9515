package com.google.android.exoplayer2.offline;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;

/**
 * Small replacement for ExoPlayer's DownloaderConstructorHelper: the cache downloads go into and
 * the HTTP source they come from.
 */
public class DownloaderConstructorHelper {
    private final Cache cache;
    private final HttpDataSource.Factory upstreamFactory;

    public DownloaderConstructorHelper(Cache cache, HttpDataSource.Factory upstreamFactory) {
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
    }

    public Cache getCache() {
        return cache;
    }

    public HttpDataSource createUpstreamDataSource() {
        return upstreamFactory.createDataSource();
    }
}
