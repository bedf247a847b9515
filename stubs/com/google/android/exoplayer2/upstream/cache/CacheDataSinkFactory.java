package com.google.android.exoplayer2.upstream.cache;

/**
 * Small replacement for ExoPlayer's CacheDataSinkFactory: where a cache data source writes what it
 * reads from upstream, files larger than maxCacheFileSize left out.
 */
public class CacheDataSinkFactory {
    final Cache cache;
    /**
     * Larger files are skipped here; ExoPlayer splits them into several.
     */
    final long maxCacheFileSize;

    public CacheDataSinkFactory(Cache cache, long maxCacheFileSize) {
        this.cache = cache;
        this.maxCacheFileSize = maxCacheFileSize;
    }
}
