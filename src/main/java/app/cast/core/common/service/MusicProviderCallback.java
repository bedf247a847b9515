/*
 * Both methods pass their argument straight to the service's mSession, which is read anew on each
 * call, so the session must be set before the first change is delivered.
 */
package app.cast.core.common.service;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.belbefen.apps.chrome.services.MusicService;

import java.util.List;

/** Hands the play queue's changes to MusicService's media session. */
public class MusicProviderCallback {
    public final MusicService service;

    public MusicProviderCallback(MusicService service) {
        this.service = service;
    }

    public void onMetadataChanged(MediaMetadataCompat metadata) {
        service.mSession.setMetadata(metadata);
    }

    public void onQueueUpdated(List<MediaSessionCompat.QueueItem> queue) {
        service.mSession.setQueue(queue);
    }
}
