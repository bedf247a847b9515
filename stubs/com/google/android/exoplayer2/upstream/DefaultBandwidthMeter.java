package com.google.android.exoplayer2.upstream;

/**
 * Small replacement for ExoPlayer's DefaultBandwidthMeter: counts the bytes that the data sources
 * built with it have transferred.
 */
public class DefaultBandwidthMeter {
    private long bytesTransferred;

    public synchronized void onBytesTransferred(long bytes) {
        bytesTransferred += bytes;
    }

    public synchronized long getBytesTransferred() {
        return bytesTransferred;
    }
}
