package b.h.a.a.a;

import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;

/**
 * Moves the full-screen player's seek bar to the current position; runs on the main thread.
 */
public class ProgressUpdater implements Runnable {
    private final FullScreenPlayerActivity activity;

    public ProgressUpdater(FullScreenPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Called only from the main thread, which ProgressTickTask posts to.
        FullScreenPlayerActivity.refreshProgress(activity);
    }
}
