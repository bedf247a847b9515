package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Small replacement for ExoPlayer's Cache (ExoPlayer 2 is not served): whole files stored under
 * a key, usually the uri they came from.
 */
public interface Cache {
    /** A new file to write the content of key into; it counts once committed. */
    File startFile(String key) throws IOException;

    void commitFile(String key, File file) throws IOException;

    /** The committed file of key, or null. */
    File getCachedFile(String key);

    void removeFile(String key);

    Set<String> getKeys();

    long getCacheSpace();
}
