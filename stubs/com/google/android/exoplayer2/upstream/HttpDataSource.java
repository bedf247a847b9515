package com.google.android.exoplayer2.upstream;

/**
 * Small replacement for ExoPlayer's HttpDataSource: a data source that reads over HTTP.
 */
public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }
}
