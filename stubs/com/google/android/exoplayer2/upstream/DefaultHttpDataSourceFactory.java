package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Small replacement for ExoPlayer's DefaultHttpDataSourceFactory: HTTP GETs through OkHttp with
 * the given user agent; an answer other than 2xx is an error.
 */
public class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final String userAgent;
    private final DefaultBandwidthMeter bandwidthMeter;

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.userAgent = userAgent;
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    public HttpDataSource createDataSource() {
        return (Uri uri) -> {
            Request.Builder request = new Request.Builder().url(uri.toString());
            if (userAgent != null) {
                request.header("User-Agent", userAgent);
            }
            // OkHttp's default redirects are followed, including between http and https, unlike
            // ExoPlayer's DefaultHttpDataSourceFactory, which by default does not follow
            // cross-protocol redirects.
            Response response = CLIENT.newCall(request.build()).execute();
            if (!response.isSuccessful() || response.body() == null) {
                response.close();
                throw new IOException("HTTP " + response.code() + " for " + uri);
            }
            return new FilterInputStream(response.body().byteStream()) {
                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int read = super.read(buffer, offset, length);
                    if (read > 0 && bandwidthMeter != null) {
                        bandwidthMeter.onBytesTransferred(read);
                    }
                    return read;
                }

                @Override
                public void close() {
                    response.close();
                }
            };
        };
    }
}
