package helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbefen.apps.chrome.utils.MediaFileUtils;
import com.connectsdk.model.CastMediaInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.regex.Pattern;

/** What the browser needs to know of links, intents and media. */
public final class MediaUtils {
    /**
     * Case-insensitive; the extension must end the path, before any query or fragment: a.mp4?x=1
     * matches, a.mp4.html and a.mp4/b do not.
     */
    private static final Pattern MEDIA = Pattern.compile(
            "(?i)^[^?#]+\\.(mp4|m4v|webm|mkv|mov|3gp|ts|m3u8|mpd|mp3|m4a|aac|ogg|oga|opus|wav|flac)([?#].*)?$");

    private MediaUtils() {
    }

    /** A link to a media file or stream, by its extension. */
    public static boolean isMediaUrl(@Nullable String url) {
        return url != null && MEDIA.matcher(url).matches();
    }

    public static boolean isWebUrl(@Nullable String url) {
        // The scheme test is case-sensitive; other text, such as example.com, goes through
        // Patterns.WEB_URL.
        return url != null && (url.startsWith("http://") || url.startsWith("https://")
                || Patterns.WEB_URL.matcher(url).matches());
    }

    /** Intents without a type or with a text type are pages the browser opens. */
    public static boolean isBrowsableType(@Nullable String type) {
        return type == null || type.startsWith("text/") || type.equals("application/xhtml+xml");
    }

    /** The file behind a content link when the media store knows it, else the link itself. */
    @NonNull
    public static String getPath(@NonNull Context context, @NonNull Uri uri) {
        // The try closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Only the first row counts; a missing or null path falls back to the link.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (RuntimeException ignored) {
            // the provider has no such column
        }
        return uri.toString();
    }

    public static boolean hasPlayServices(@NonNull Context context) {
        // Anything but SUCCESS, an outdated version included, counts as no Play Services.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /** The media as the app's media session takes it; the type goes in the subtitle. */
    @NonNull
    public static MediaMetadataCompat toMediaMetadata(@NonNull CastMediaInfo media) {
        // The media's own type wins; otherwise it is guessed from the URL and may be null.
        String type = media.getMimeType() != null ? media.getMimeType() : MediaFileUtils.getMimeType(media.getUrl(), true);
        // The title fills both the title and the display title.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, media.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, media.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, media.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, media.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, type)
                .build();
    }
}
