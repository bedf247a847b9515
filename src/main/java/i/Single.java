package i;

import android.util.Log;

import java.util.concurrent.Callable;

/**
 * An asynchronous result of the browser's own: its work runs on the scheduler given to
 * {@link #subscribeOn}, its value or error is handed over on the one given to {@link #observeOn},
 * to the callback given to {@link #subscribe}; {@link #subscribe()} runs the work for its effect alone.
 */
public final class Single<T> {
    private final Callable<T> work;
    /**
     * Both schedulers stay null until set. Null means the work or the delivery runs on the thread
     * that reaches it.
     */
    private Scheduler subscribeOn;
    private Scheduler observeOn;

    public Single(Callable<T> work) {
        this.work = work;
    }

    public Single<T> subscribeOn(Scheduler scheduler) {
        subscribeOn = scheduler;
        return this;
    }

    public Single<T> observeOn(Scheduler scheduler) {
        observeOn = scheduler;
        return this;
    }

    public void subscribe(ItemCallback<T> callback) {
        run(callback, null);
    }

    public void subscribe(ErrorCallback onError) {
        run(null, onError);
    }

    public void subscribe() {
        run(null, null);
    }

    /**
     * Each subscribe runs the work again; the value is not cached.
     */
    private void run(final ItemCallback<T> callback, final ErrorCallback onError) {
        Runnable task = () -> {
            try {
                final T value = work.call();
                if (callback != null) deliver(() -> callback.onItem(value));
            } catch (final Exception e) {
                Log.e("Single", "Asynchronous work failed", e);
                if (onError != null) deliver(() -> onError.onError(e));
            }
        };
        // Without subscribeOn, the work and its delivery finish before subscribe returns.
        if (subscribeOn == null) task.run(); else subscribeOn.execute(task);
    }

    private void deliver(Runnable r) {
        if (observeOn == null) r.run(); else observeOn.execute(r);
    }
}
