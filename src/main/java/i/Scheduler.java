package i;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Where the work of a {@link Single} runs: {@link #io()} the one disk thread (the stores are written
 * in order), {@link #worker()} a pool for network work, {@link #main()} the main thread.
 */
public final class Scheduler implements Executor {
    /**
     * One thread, so disk work runs in the order it was submitted. Daemon threads do not keep the
     * VM alive.
     */
    private static final Scheduler DISK = new Scheduler(Executors.newSingleThreadExecutor(Scheduler::daemon));
    /**
     * Makes threads on demand and reuses idle ones, so slow network calls do not queue behind each
     * other.
     */
    private static final Scheduler NETWORK = new Scheduler(Executors.newCachedThreadPool(Scheduler::daemon));
    /**
     * Posts every task to the main looper's queue, so execute never runs it inline, even on the
     * main thread.
     */
    private static final Scheduler MAIN = new Scheduler(r -> new Handler(Looper.getMainLooper()).post(r));
    private final Executor executor;

    private Scheduler(Executor executor) {
        this.executor = executor;
    }

    private static Thread daemon(Runnable r) {
        Thread thread = new Thread(r, "browser-worker");
        thread.setDaemon(true);
        return thread;
    }

    public static Scheduler io() {
        return DISK;
    }

    public static Scheduler main() {
        return MAIN;
    }

    public static Scheduler worker() {
        return NETWORK;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
