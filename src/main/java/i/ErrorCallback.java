package i;

import androidx.annotation.NonNull;

/** Told when the work of a {@link Single} fails. */
public abstract class ErrorCallback {
    /**
     * Called on the observeOn scheduler, or on the worker thread when none is set.
     */
    public abstract void onError(@NonNull Throwable e);
}
