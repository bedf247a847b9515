package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Small replacement for ExoPlayer's SimpleCache: one file per key in a folder, the keys kept in
 * the folder's cached_content_index, the size held down by the evictor.
 */
public class SimpleCache implements Cache {
    /**
     * The index here is a text properties file, unlike ExoPlayer's SimpleCache, whose
     * cached_content_index is written in a binary format.
     */
    private static final String INDEX = "cached_content_index";
    private final File dir;
    private final CacheEvictor evictor;
    private final Properties index = new Properties();

    /**
     * Two instances may share one folder in this stub, unlike ExoPlayer, which throws
     * IllegalStateException when another SimpleCache already uses the folder.
     */
    public SimpleCache(File dir, CacheEvictor evictor) {
        this.dir = dir;
        this.evictor = evictor;
        dir.mkdirs();
        File indexFile = new File(dir, INDEX);
        if (indexFile.exists()) {
            try (FileInputStream in = new FileInputStream(indexFile)) {
                index.load(in);
            } catch (IOException ignored) {
            }
        }
        List<String> keys = new ArrayList<>(index.stringPropertyNames());
        keys.sort((a, b) -> Long.compare(fileOf(a).lastModified(), fileOf(b).lastModified()));
        for (String key : keys) {
            evictor.onSpanAdded(this, key, fileOf(key).length());
        }
    }

    private File fileOf(String key) {
        return new File(dir, index.getProperty(key, name(key)));
    }

    private static String name(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            String last = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            return String.format("%040x", new BigInteger(1, digest)).substring(0, 12) + "_"
                    + last.substring(0, Math.min(last.length(), 100));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void saveIndex() throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, INDEX))) {
            index.store(out, null);
        }
    }

    @Override
    public synchronized File startFile(String key) throws IOException {
        return File.createTempFile("part", ".tmp", dir);
    }

    @Override
    public synchronized void commitFile(String key, File file) throws IOException {
        File target = new File(dir, name(key));
        if (!file.renameTo(target)) {
            throw new IOException("Could not commit " + file);
        }
        index.setProperty(key, target.getName());
        saveIndex();
        evictor.onSpanAdded(this, key, target.length());
    }

    @Override
    public synchronized File getCachedFile(String key) {
        if (!index.containsKey(key)) {
            return null;
        }
        File file = fileOf(key);
        file.setLastModified(System.currentTimeMillis());
        evictor.onSpanTouched(this, key);
        return file;
    }

    @Override
    public synchronized void removeFile(String key) {
        if (index.containsKey(key)) {
            fileOf(key).delete();
            index.remove(key);
            evictor.onSpanRemoved(this, key);
            try {
                saveIndex();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public synchronized Set<String> getKeys() {
        return new HashSet<>(index.stringPropertyNames());
    }

    @Override
    public synchronized long getCacheSpace() {
        long space = 0;
        for (String key : index.stringPropertyNames()) {
            space += fileOf(key).length();
        }
        return space;
    }
}
