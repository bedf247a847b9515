/*
 * The bandwidth meter is ignored here, unlike ExoPlayer, which passes it to the data sources it
 * makes as their transfer listener.
 */
package com.google.android.exoplayer2.upstream;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Small replacement for ExoPlayer's DefaultDataSourceFactory: files and content uris are read
 * here, anything else through the given base factory.
 */
public class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory baseFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter,
                                    DataSource.Factory baseFactory) {
        this.context = context.getApplicationContext();
        this.baseFactory = baseFactory;
    }

    @Override
    public DataSource createDataSource() {
        return (Uri uri) -> {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                return new FileDataSourceFactory().createDataSource().open(uri);
            }
            if (ContentResolver.SCHEME_CONTENT.equals(scheme) || "android.resource".equals(scheme)) {
                InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                return in;
            }
            return baseFactory.createDataSource().open(uri);
        };
    }
}
