package i;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Where the work of a {@link b_2} runs: {@link #d()} the one disk thread (the stores are written
 * in order), {@link #g()} a pool for network work, {@link #e()} the main thread.
 */
public final class t_2 implements Executor {
    private static final t_2 DISK = new t_2(Executors.newSingleThreadExecutor(t_2::daemon));
    private static final t_2 NETWORK = new t_2(Executors.newCachedThreadPool(t_2::daemon));
    private static final t_2 MAIN = new t_2(r -> new Handler(Looper.getMainLooper()).post(r));
    private final Executor executor;

    private t_2(Executor executor) {
        this.executor = executor;
    }

    private static Thread daemon(Runnable r) {
        Thread thread = new Thread(r, "browser-worker");
        thread.setDaemon(true);
        return thread;
    }

    public static t_2 d() {
        return DISK;
    }

    public static t_2 e() {
        return MAIN;
    }

    public static t_2 g() {
        return NETWORK;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
