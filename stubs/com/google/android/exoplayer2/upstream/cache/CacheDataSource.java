package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small replacement for ExoPlayer's CacheDataSource: a uri in the cache is read from there,
 * anything else from upstream while a copy is written into the cache.
 */
public class CacheDataSource implements DataSource {
    public static final int FLAG_BLOCK_ON_CACHE = 1;
    /**
     * FLAG_BLOCK_ON_CACHE is never checked in this stub, unlike ExoPlayer, which waits for a
     * locked cache span when it is set.
     */
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 2;

    public interface EventListener {
        void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead);
    }

    private final Cache cache;
    private final DataSource upstream;
    private final DataSource cacheReadDataSource;
    private final CacheDataSinkFactory sinkFactory;
    private final int flags;

    public CacheDataSource(Cache cache, DataSource upstream, DataSource cacheReadDataSource,
                           CacheDataSinkFactory sinkFactory, int flags) {
        this.cache = cache;
        this.upstream = upstream;
        this.cacheReadDataSource = cacheReadDataSource;
        this.sinkFactory = sinkFactory;
        this.flags = flags;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        String key = uri.toString();
        File cached = cache.getCachedFile(key);
        if (cached != null) {
            try {
                return cacheReadDataSource.open(Uri.fromFile(cached));
            } catch (IOException e) {
                if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) {
                    throw e;
                }
            }
        }
        InputStream in = upstream.open(uri);
        if (sinkFactory == null) {
            return in;
        }
        File part = cache.startFile(key);
        OutputStream out = new FileOutputStream(part);
        return new FilterInputStream(in) {
            long written;
            boolean complete;

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = super.read(buffer, offset, length);
                if (read < 0) {
                    complete = true;
                } else if (written >= 0) {
                    written += read;
                    // A stream past maxCacheFileSize is not cached at all here, unlike ExoPlayer,
                    // whose CacheDataSink splits the data into several files of at most that size.
                    if (written > sinkFactory.maxCacheFileSize) {
                        written = -1;
                    } else {
                        out.write(buffer, offset, read);
                    }
                }
                return read;
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public void close() throws IOException {
                super.close();
                out.close();
                if (complete && written >= 0) {
                    cache.commitFile(key, part);
                } else {
                    part.delete();
                }
            }
        };
    }
}
