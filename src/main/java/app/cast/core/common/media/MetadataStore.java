package app.cast.core.common.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata of the media MusicService was handed (by the session, the queue or a start
 * intent), kept by media id for the life of the process.
 */
public class MetadataStore {
    /**
     * One store for the whole process. Items live as long as the process does.
     */
    private static MetadataStore instance;

    private final Map<String, MediaMetadataCompat> items = new HashMap<>();

    public static synchronized MetadataStore getInstance(Context context) {
        if (instance == null) {
            instance = new MetadataStore();
        }
        return instance;
    }

    /** Keeps the item under its media id; an intent that carried none hands in null, kept as nothing. */
    public synchronized void add(MediaMetadataCompat metadata) {
        if (metadata != null) {
            // A second item with the same media id replaces the first. One without a media id is
            // kept under null.
            items.put(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), metadata);
        }
    }

    /** Replaces what is kept under the item's media id. */
    public void update(MediaMetadataCompat metadata) {
        add(metadata);
    }

    public synchronized MediaMetadataCompat get(String mediaId) {
        return items.get(mediaId);
    }

    /**
     * Metadata from a media bundle as the providers publish it (android.media.metadata.* keys);
     * a value of another type than its key takes is left out.
     */
    public static MediaMetadataCompat fromBundle(String mediaId, Bundle bundle) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        // The builder throws IllegalArgumentException for a known key given the wrong type. Only
        // that value is dropped.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            try {
                // Integers are widened to long; values of other types are left out.
                if (value instanceof CharSequence) {
                    builder.putString(key, value.toString());
                } else if (value instanceof Long || value instanceof Integer) {
                    builder.putLong(key, ((Number) value).longValue());
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The given media id is put last, so it wins over any the bundle carried.
        return builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId).build();
    }

    /** Metadata from a queue item's description: its extras, with the description's own fields over them. */
    public static MediaMetadataCompat fromDescription(MediaDescriptionCompat description) {
        // The extras are copied, so the puts below leave the description's own bundle as it was.
        Bundle bundle = description.getExtras() == null ? new Bundle() : new Bundle(description.getExtras());
        put(bundle, MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle());
        put(bundle, MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle());
        put(bundle, MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description.getDescription());
        put(bundle, MediaMetadataCompat.METADATA_KEY_ART_URI, description.getIconUri());
        put(bundle, MediaMetadataCompat.METADATA_KEY_MEDIA_URI, description.getMediaUri());
        return fromBundle(description.getMediaId(), bundle);
    }

    private static void put(Bundle bundle, String key, Object value) {
        // A null field leaves any value the extras held for that key.
        if (value != null) {
            bundle.putString(key, value.toString());
        }
    }
}
