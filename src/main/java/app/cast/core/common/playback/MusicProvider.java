package app.cast.core.common.playback;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import app.cast.core.common.media.MetadataStore;
import app.cast.core.common.service.MusicProviderCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MusicService's play queue: the items in the order they were added, the current one, and the
 * order they play in. Shuffle plays the current item first and the others in a random order;
 * past either end of that order only repeat-all goes round. The items' metadata is kept in the
 * MetadataStore; the session hears of changes through the callback.
 */
public class MusicProvider {
    public final MetadataStore store;
    public final MusicProviderCallback callback;
    public final List<QueueItem> queue = new ArrayList<>();
    public List<QueueItem> playOrder = new ArrayList<>();
    public QueueItem current;
    public int repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
    public int shuffleMode = PlaybackStateCompat.SHUFFLE_MODE_NONE;
    /**
     * Queue ids count up from 0 and are never handed out twice, even after removals.
     */
    private long nextQueueId;

    public MusicProvider(Context context, MusicProviderCallback callback) {
        this.store = MetadataStore.getInstance(context);
        this.callback = callback;
    }

    /** Adds the item at the index, or at the end when the index is out of range (as -1 is). */
    public void addItem(MediaMetadataCompat metadata, int index) {
        // The metadata is stored first, so getCurrentMusic finds it once this item is current.
        store.add(metadata);
        QueueItem item = new QueueItem(metadata.getDescription(), nextQueueId++);
        // An index of -1, or one past the end, appends. An index equal to the size appends too.
        queue.add(index < 0 || index > queue.size() ? queue.size() : index, item);
        queueChanged();
    }

    public void removeItem(String mediaId) {
        // Only the first queue item with that media id is removed.
        QueueItem item = find(mediaId);
        if (item != null) {
            queue.remove(item);
            queueChanged();
        }
    }

    /**
     * Makes the media current, adding it at the end of the queue when it is not in it. Given
     * metadata is kept first; without it the media must be known already.
     */
    public boolean setCurrentItem(String mediaId, MediaMetadataCompat metadata) {
        // Null metadata adds nothing; then the media must already be in the store.
        store.add(metadata);
        if (mediaId == null || store.get(mediaId) == null) {
            return false;
        }
        QueueItem item = find(mediaId);
        if (item == null) {
            addItem(store.get(mediaId), -1);
            // The item was appended with -1, so it is the last in the queue.
            item = queue.get(queue.size() - 1);
        }
        setCurrent(item);
        return true;
    }

    public boolean setCurrentQueueItem(long queueId) {
        for (QueueItem item : queue) {
            if (item.getQueueId() == queueId) {
                setCurrent(item);
                return true;
            }
        }
        return false;
    }

    /** Moves by amount in the play order; false when that leaves the order and repeat-all is off. */
    public boolean skip(int amount) {
        int size = playOrder.size();
        if (size == 0) {
            return false;
        }
        // With no current item indexOf gives -1, so skip(1) lands on the first item of the play
        // order.
        int position = playOrder.indexOf(current) + amount;
        if (position < 0 || position >= size) {
            if (repeatMode != PlaybackStateCompat.REPEAT_MODE_ALL) {
                return false;
            }
            // Wraps both ways. With 4 items, -1 becomes 3 and 5 becomes 1.
            position = (position % size + size) % size;
        }
        setCurrent(playOrder.get(position));
        return true;
    }

    public void setShuffleMode(int shuffleMode) {
        this.shuffleMode = shuffleMode;
        reorder();
    }

    public MediaMetadataCompat getCurrentMusic() {
        return current == null ? null : store.get(current.getDescription().getMediaId());
    }

    private QueueItem find(String mediaId) {
        for (QueueItem item : queue) {
            if (TextUtils.equals(item.getDescription().getMediaId(), mediaId)) {
                return item;
            }
        }
        return null;
    }

    private void setCurrent(QueueItem item) {
        current = item;
        // The callback hears the metadata even when the same item is set again.
        callback.onMetadataChanged(getCurrentMusic());
    }

    private void queueChanged() {
        reorder();
        callback.onQueueUpdated(queue);
    }

    private void reorder() {
        // Rebuilt from the queue on every change, so each change draws a fresh shuffle.
        playOrder = new ArrayList<>(queue);
        if (shuffleMode != PlaybackStateCompat.SHUFFLE_MODE_NONE) {
            Collections.shuffle(playOrder);
            // The current item is moved to the front. With none current, nothing is removed and
            // the shuffle stands.
            if (playOrder.remove(current)) {
                playOrder.add(0, current);
            }
        }
    }
}
