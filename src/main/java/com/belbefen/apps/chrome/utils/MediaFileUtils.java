package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.belbefen.apps.chrome.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The program's one set of media file helpers (the other packages' MediaFileUtils imports point
 * here): mime types, art and duration of files, placeholders and the sort orders of media bundles.
 * Media bundles carry the mime type in DISPLAY_SUBTITLE and "folder" there for folders.
 */
public class MediaFileUtils {
    /**
     * Set by init; loadPlaceholder needs it first.
     */
    private static Context appContext;

    public static void init(Context context) {
        // The application context, so the static field never holds a screen.
        appContext = context.getApplicationContext();
    }

    /** The mime type from the path's extension; a link's query and fragment are left out. */
    public static String getMimeType(String path, boolean isLink) {
        if (path == null) {
            return null;
        }
        if (isLink) {
            path = Uri.parse(path).getPath();
            if (path == null) {
                return null;
            }
        }
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name: "/a.b/file" has no extension.
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        // Lower case in Locale.US, so "MP4" matches and locale case rules cannot change the
        // extension.
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Playlist types the platform table lacks.
        if (type == null && (extension.equals("m3u8") || extension.equals("m3u"))) {
            type = "application/x-mpegURL";
        }
        return type;
    }

    public static String getMimeType(MediaMetadataCompat metadata) {
        String subtitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
        // The subtitle holds the mime type only when it has a slash. "folder" does not, so folders
        // fall back to the URI.
        if (subtitle != null && subtitle.contains("/")) {
            return subtitle;
        }
        String type = getMimeType(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI), true);
        // An empty string, not null, when the type is unknown.
        return type == null ? "" : type;
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image");
    }

    /** Images and videos are their own art; other files have none. */
    public static String getArtUri(Context context, String path) {
        // The path is taken as a file path, not a link.
        String type = getMimeType(path, false);
        if (type != null && (type.startsWith("image") || type.startsWith("video"))) {
            return Uri.fromFile(new File(path)).toString();
        }
        return null;
    }

    public static String getAlbumArtUri(Context context, long albumId) {
        return "content://media/external/audio/albumart/" + albumId;
    }

    /** Duration in milliseconds, 0 when the file has none or can't be read. */
    public static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // "183000" gives 183000 ms. Text that isn't a number throws a RuntimeException and
            // gives 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Errors on release are ignored so the duration is still returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static JSONArray serializeBundles(List<Bundle> bundles) {
        JSONArray array = new JSONArray();
        for (Bundle bundle : bundles) {
            JSONObject object = new JSONObject();
            for (String key : bundle.keySet()) {
                try {
                    // A value JSONObject refuses drops only that key.
                    object.put(key, bundle.get(key));
                } catch (JSONException ignored) {
                }
            }
            array.put(object);
        }
        return array;
    }

    /**
     * A control's picture in its "on" state, tinted with the accent colour: the player shows
     * repeat, shuffle and the subtitle in use with it, and the plain picture when off.
     */
    public static Drawable loadDrawable(Context context, int resId) {
        // Mutated so the tint doesn't reach other uses of the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.control_on));
        return drawable;
    }

    /** The picture shown until an item's art loads: a note for audio, an album for the rest. */
    public static Drawable loadPlaceholder(MediaDescriptionCompat description) {
        CharSequence subtitle = description.getSubtitle();
        // True when the subtitle holds an "audio/..." type.
        boolean audio = subtitle != null && subtitle.toString().startsWith("audio");
        return ContextCompat.getDrawable(appContext, audio ? R.drawable.ic_music : R.drawable.album_placeholder);
    }

    public static Drawable getDefaultIcon(MediaDescriptionCompat description) {
        return loadPlaceholder(description);
    }

    /** Images have no transport to control, so the controls stay hidden while one is shown. */
    public static boolean shouldHideControls(Context context, MediaMetadataCompat metadata, int state) {
        return isImage(getMimeType(metadata));
    }

    private static String title(Bundle b) {
        String title = b.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
        return title == null ? "" : title;
    }

    private static boolean isFolder(Bundle b) {
        // The subtitle value that marks a folder.
        return "folder".equals(b.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
    }

    private static long lastModified(Bundle b) {
        String uri = b.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        String path = uri == null ? null : Uri.parse(uri).getPath();
        // 0 when the URI has no path or the file does not exist.
        return path == null ? 0 : new File(path).lastModified();
    }

    public static class NameSortComparator implements Comparator<Bundle> {
        private final boolean descending;

        public NameSortComparator(boolean descending) {
            this.descending = descending;
        }

        @Override
        public int compare(Bundle a, Bundle b) {
            // Case is ignored; a missing title counts as "" and sorts first when ascending.
            int result = title(a).compareToIgnoreCase(title(b));
            return descending ? -result : result;
        }
    }

    /** Folders before files, or after them when descending; the order inside each stays. */
    public static class FolderFirstComparator implements Comparator<Bundle> {
        private final boolean descending;

        public FolderFirstComparator(boolean descending) {
            this.descending = descending;
        }

        @Override
        public int compare(Bundle a, Bundle b) {
            // b is compared before a, so a folder sorts before a file: a folder against a file
            // gives Boolean.compare(false, true) = -1.
            int result = Boolean.compare(isFolder(b), isFolder(a));
            return descending ? -result : result;
        }
    }

    public static class DateAddedComparator implements Comparator<Bundle> {
        private final boolean descending;

        public DateAddedComparator(boolean descending) {
            this.descending = descending;
        }

        @Override
        public int compare(Bundle a, Bundle b) {
            // Oldest first when ascending; files that are missing count as 0, the oldest.
            int result = Long.compare(lastModified(a), lastModified(b));
            return descending ? -result : result;
        }
    }
}
