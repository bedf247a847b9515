/*
 * Queues each action as a task on a fixed thread pool, rewrites the action file whenever the task
 * list changes, and posts every state change and the idle moment to listeners on the main thread.
 */
package com.google.android.exoplayer2.offline;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.cache.Cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small replacement for ExoPlayer's DownloadManager (ExoPlayer 2 is not served): runs download
 * and remove actions, at most maxSimultaneousDownloads at once, each download tried again up to
 * minRetryCount times; the actions not yet done are kept in the action file and started again by
 * the next manager. Listeners hear of each change on the main thread.
 */
public final class DownloadManager {

    public interface Listener {
        void onInitialized(DownloadManager downloadManager);

        void onTaskStateChanged(DownloadManager downloadManager, TaskState taskState);

        void onIdle(DownloadManager downloadManager);
    }

    public static final class TaskState {
        public static final int STATE_QUEUED = 0;
        public static final int STATE_STARTED = 1;
        public static final int STATE_COMPLETED = 2;
        /**
         * No value 3: ExoPlayer has STATE_CANCELED there, never reported here.
         */
        public static final int STATE_FAILED = 4;

        public final int taskId;
        public final DownloadAction action;
        public final int state;
        public final Throwable error;

        TaskState(int taskId, DownloadAction action, int state, Throwable error) {
            this.taskId = taskId;
            this.action = action;
            this.state = state;
            this.error = error;
        }
    }

    private final DownloaderConstructorHelper helper;
    private final int minRetryCount;
    private final ActionFile actionFile;
    private final ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final List<TaskState> tasks = new ArrayList<>();
    private int nextTaskId;

    public DownloadManager(DownloaderConstructorHelper helper, int maxSimultaneousDownloads,
                           int minRetryCount, File actionFile) {
        this.helper = helper;
        this.minRetryCount = minRetryCount;
        this.actionFile = new ActionFile(actionFile);
        this.executor = Executors.newFixedThreadPool(maxSimultaneousDownloads);
        DownloadAction[] pending;
        try {
            pending = this.actionFile.load();
        } catch (IOException e) {
            pending = new DownloadAction[0];
        }
        for (DownloadAction action : pending) {
            handleAction(action);
        }
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onInitialized(this);
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Queues the action and returns its task id. */
    public synchronized int handleAction(DownloadAction action) {
        TaskState task = new TaskState(nextTaskId++, action, TaskState.STATE_QUEUED, null);
        tasks.add(task);
        saveActions();
        // Each action runs at once as its own task; ExoPlayer instead lets a remove action cancel
        // earlier tasks for the same media.
        executor.execute(() -> run(task));
        return task.taskId;
    }

    public synchronized boolean isIdle() {
        return tasks.isEmpty();
    }

    private void run(TaskState task) {
        notifyState(new TaskState(task.taskId, task.action, TaskState.STATE_STARTED, null));
        Throwable error = null;
        // Attempts run back to back, minRetryCount + 1 in all (3 for 2), with none of ExoPlayer's
        // delay between retries.
        for (int attempt = 0; attempt <= minRetryCount; attempt++) {
            try {
                execute(task.action);
                error = null;
                break;
            } catch (IOException e) {
                error = e;
            }
        }
        boolean idle;
        synchronized (this) {
            tasks.remove(task);
            saveActions();
            idle = tasks.isEmpty();
        }
        notifyState(new TaskState(task.taskId, task.action,
                error == null ? TaskState.STATE_COMPLETED : TaskState.STATE_FAILED, error));
        if (idle) {
            handler.post(() -> {
                for (Listener listener : listeners) {
                    listener.onIdle(this);
                }
            });
        }
    }

    private void execute(DownloadAction action) throws IOException {
        Cache cache = helper.getCache();
        String key = action.uri.toString();
        if (action.isRemoveAction) {
            cache.removeFile(key);
            return;
        }
        File part = cache.startFile(key);
        try (InputStream in = helper.createUpstreamDataSource().open(action.uri);
             OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        cache.commitFile(key, part);
    }

    private void notifyState(TaskState state) {
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onTaskStateChanged(this, state);
            }
        });
    }

    private void saveActions() {
        DownloadAction[] actions = new DownloadAction[tasks.size()];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = tasks.get(i).action;
        }
        try {
            actionFile.store(actions);
        } catch (IOException ignored) {
        }
    }
}
