package app.cast.core.common.service;

import android.media.AudioManager;

import com.belbefen.apps.chrome.services.MusicService;

/** Pauses MusicService's playback when another app takes the audio focus, for good or for a while. */
public class MusicAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final MusicService service;

    public MusicAudioFocusListener(MusicService service) {
        this.service = service;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only these two losses pause. A duckable loss and a regained focus change nothing, so
        // playback never resumes by itself.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            service.playbackManager.handlePauseRequest();
        }
    }
}
