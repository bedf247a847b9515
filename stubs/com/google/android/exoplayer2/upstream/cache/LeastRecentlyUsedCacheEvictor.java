package com.google.android.exoplayer2.upstream.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small replacement for ExoPlayer's LeastRecentlyUsedCacheEvictor: once the cache holds more
 * than maxBytes, the files read or added longest ago are removed.
 */
public class LeastRecentlyUsedCacheEvictor implements CacheEvictor {
    private final long maxBytes;
    private final LinkedHashMap<String, Long> lengths = new LinkedHashMap<>(16, 0.75f, true);
    private long currentSize;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * Eviction happens only after a file is added here, unlike ExoPlayer, whose evictor also frees
     * room when a new file is started.
     */
    @Override
    public synchronized void onSpanAdded(Cache cache, String key, long length) {
        Long old = lengths.put(key, length);
        currentSize += length - (old == null ? 0 : old);
        Iterator<Map.Entry<String, Long>> eldest = lengths.entrySet().iterator();
        while (currentSize > maxBytes && eldest.hasNext()) {
            String evicted = eldest.next().getKey();
            if (!evicted.equals(key)) {
                cache.removeFile(evicted);
                eldest = lengths.entrySet().iterator();
            }
        }
    }

    @Override
    public synchronized void onSpanTouched(Cache cache, String key) {
        lengths.get(key);
    }

    @Override
    public synchronized void onSpanRemoved(Cache cache, String key) {
        Long length = lengths.remove(key);
        currentSize -= length == null ? 0 : length;
    }
}
