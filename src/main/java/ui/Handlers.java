package ui;

import android.os.Handler;
import android.os.Looper;

/** The browser's handler on the main thread. */
public final class Handlers {
    /**
     * Posts to the main looper, so code run through it may touch views.
     */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Handlers() {
    }
}
