package com.google.android.exoplayer2.upstream.cache;

/**
 * Small replacement for ExoPlayer's CacheEvictor: told of every file added, read and removed.
 */
public interface CacheEvictor {
    void onSpanAdded(Cache cache, String key, long length);

    void onSpanTouched(Cache cache, String key);

    void onSpanRemoved(Cache cache, String key);
}
