package b.h.a.a.a;

import android.support.v4.media.session.MediaControllerCompat;
import android.text.format.DateUtils;
import android.widget.SeekBar;

import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;

/**
 * The full-screen player's seek bar: shows the position it points at, holds the timer while it
 * is dragged and seeks the session there when it is let go.
 */
public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    private final FullScreenPlayerActivity activity;

    public SeekBarChangeListener(FullScreenPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is in milliseconds, so 75000 shows as 01:15. Timer updates change the label
        // too, since fromUser is not checked.
        FullScreenPlayerActivity.getStartText(activity).setText(DateUtils.formatElapsedTime(progress / 1000));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The timer is held so ticks do not move the thumb under the finger.
        FullScreenPlayerActivity.cancelProgressTimer(activity);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        if (controller != null) {
            controller.getTransportControls().seekTo(seekBar.getProgress());
        }
        // The timer restarts even when there is no controller to seek.
        FullScreenPlayerActivity.scheduleProgressUpdates(activity);
    }
}
