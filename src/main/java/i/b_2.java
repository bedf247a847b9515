package i;

import android.util.Log;

import java.util.concurrent.Callable;

/**
 * An asynchronous result of the browser's own: its work runs on the scheduler given to {@link #m}
 * (subscribe on), its value or error is handed over on the one given to {@link #l} (observe on),
 * to the callback given to {@link #h}; {@link #g} runs the work for its effect alone.
 */
public final class b_2<T> {
    private final Callable<T> work;
    private t_2 subscribeOn;
    private t_2 observeOn;

    public b_2(Callable<T> work) {
        this.work = work;
    }

    public b_2<T> m(t_2 scheduler) {
        subscribeOn = scheduler;
        return this;
    }

    public b_2<T> l(t_2 scheduler) {
        observeOn = scheduler;
        return this;
    }

    public void h(w_2<T> callback) {
        run(callback, null);
    }

    public void h(d_2 onError) {
        run(null, onError);
    }

    public void g() {
        run(null, null);
    }

    private void run(final w_2<T> callback, final d_2 onError) {
        Runnable task = () -> {
            try {
                final T value = work.call();
                if (callback != null) deliver(() -> callback.d(value));
            } catch (final Exception e) {
                Log.e("b_2", "Asynchronous work failed", e);
                if (onError != null) deliver(() -> onError.a(e));
            }
        };
        if (subscribeOn == null) task.run(); else subscribeOn.execute(task);
    }

    private void deliver(Runnable r) {
        if (observeOn == null) r.run(); else observeOn.execute(r);
    }
}
