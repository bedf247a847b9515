package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.FileInputStream;

/**
 * Small replacement for ExoPlayer's FileDataSourceFactory: reads local files.
 */
public class FileDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return (Uri uri) -> new FileInputStream(uri.getPath());
    }
}
