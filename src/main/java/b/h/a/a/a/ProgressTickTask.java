package b.h.a.a.a;

import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;

/**
 * The full-screen player's timer tick: runs on the scheduler's thread and hands the seek bar
 * update to the main thread.
 */
public class ProgressTickTask implements Runnable {
    private final FullScreenPlayerActivity activity;

    public ProgressTickTask(FullScreenPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The seek bar may only be touched on the main thread, so the tick only posts the update
        // there.
        FullScreenPlayerActivity.getHandler(activity).post(FullScreenPlayerActivity.getProgressUpdater(activity));
    }
}
