/*
 * Resolves a link into MediaMetadataCompat on one background thread and posts either the result or
 * the IOException to the main thread. resolve swaps in any link getMediaUrl returns. It then finds
 * a MIME type from the link's name, or else from the content resolver for content links, or from
 * an HTTP HEAD request for links starting with http. Any type that is not audio, video, image or
 * mpegurl is refused.
 */
package core.lib.common.app.managers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.belbefen.apps.chrome.utils.MediaFileUtils;
import com.veltavo.providers.MediaInfoProvider;

import core.lib.common.app.activities.MediaLoadCallback;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Turns a link into playable media: a page link that carries a media link becomes that link; the
 * type comes from the name, from the content resolver or, for a web link, from the server. The
 * result reaches the callback on the main thread.
 */
public class MediaRequestManager {
    private static MediaRequestManager instance;
    private final Context context;
    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MediaRequestManager(Context context) {
        // The application context is kept, so the shared instance never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized MediaRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRequestManager(context);
        }
        return instance;
    }

    public void loadMedia(String link, Bundle params, MediaLoadCallback callback) {
        // The executor has one thread, so requests run one at a time in the order they were made.
        executor.execute(() -> {
            try {
                MediaMetadataCompat metadata = resolve(link, params);
                mainHandler.post(() -> callback.onMediaLoaded(metadata, params));
            } catch (IOException e) {
                mainHandler.post(() -> callback.onMediaLoadFailed(e));
            }
        });
    }

    private MediaMetadataCompat resolve(String link, Bundle params) throws IOException {
        String mediaLink = MediaInfoProvider.getInstance(context).getMediaUrl(link);
        if (mediaLink != null) {
            link = mediaLink;
        }
        Uri uri = Uri.parse(link);
        String type = MediaFileUtils.getMimeType(link, true);
        if (type == null && "content".equals(uri.getScheme())) {
            type = context.getContentResolver().getType(uri);
        } else if (type == null && link.startsWith("http")) {
            // A HEAD request fetches only the headers; try-with-resources closes the response on
            // every path.
            try (Response response = client.newCall(new Request.Builder().url(link).head().build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + link);
                }
                type = response.header("Content-Type");
            }
        }
        // For example, "video/mp4; codecs=avc1" passes by its prefix and "application/x-mpegURL"
        // by the contains test, while "text/html" or a missing type throws, and the caller gets
        // onMediaLoadFailed.
        if (type == null || !(type.startsWith("audio") || type.startsWith("video") || type.startsWith("image")
                || type.contains("mpegurl") || type.contains("mpegURL"))) {
            throw new IOException("Not media: " + link);
        }
        // params must not be null: it is read here and handed back to the callback.
        String title = params.getString("android.intent.extra.TITLE");
        if (TextUtils.isEmpty(title)) {
            title = uri.getLastPathSegment() == null ? link : uri.getLastPathSegment();
        }
        // Parameters after ';' are dropped from the subtitle: "video/mp4; codecs=avc1" gives
        // "video/mp4".
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, link)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, link)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, type.split(";")[0].trim())
                .build();
    }
}
