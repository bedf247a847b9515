package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small replacement for ExoPlayer's DataSource (ExoPlayer 2 is not served): opens the bytes of a
 * uri for reading.
 */
public interface DataSource {
    InputStream open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
