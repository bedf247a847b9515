package app.cast.core.common.util;

import android.content.Context;

/** One per MusicService's life: made when the service starts and released when it ends. */
public class CastHelper {
    private static CastHelper instance;

    public final Context context;

    private CastHelper(Context context) {
        // The application context is held so that the static instance does not keep a service or
        // activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized CastHelper getInstance(Context context) {
        // Later callers get this instance, and their context is ignored.
        if (instance == null) {
            instance = new CastHelper(context);
        }
        return instance;
    }

    public void release() {
        synchronized (CastHelper.class) {
            // A stale helper released after a newer one was made leaves the newer one in place.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
