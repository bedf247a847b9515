/*
 * Keeps a uri-keyed record of download actions. The constructor loads it from the action file, and
 * each completed task updates it and rewrites the file, so isDownloaded answers from memory.
 */
package com.belbefen.apps.chrome.download;

import android.content.Context;
import android.net.Uri;

import com.belbefen.apps.chrome.utils.Logger;
import com.google.android.exoplayer2.offline.ActionFile;
import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Tracks the download manager's finished actions: a completed download is kept, a completed
 * removal drops it, and the kept actions are stored in the tracked actions file.
 */
public class DownloadTracker implements DownloadManager.Listener {
    private final ActionFile trackedActionFile;
    /**
     * One action per uri: a later completed download for the same uri replaces the earlier entry.
     */
    private final HashMap<Uri, DownloadAction> trackedDownloads = new HashMap<>();

    public DownloadTracker(Context context, DataSource.Factory dataSourceFactory, File trackedActionsFile) {
        trackedActionFile = new ActionFile(trackedActionsFile);
        try {
            // If load throws, the error is only logged and the tracker starts empty, so
            // isDownloaded answers false for every uri.
            for (DownloadAction action : trackedActionFile.load()) {
                trackedDownloads.put(action.uri, action);
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    public boolean isDownloaded(Uri uri) {
        return trackedDownloads.containsKey(uri);
    }

    @Override
    public void onInitialized(DownloadManager downloadManager) {
    }

    @Override
    public void onTaskStateChanged(DownloadManager downloadManager, DownloadManager.TaskState taskState) {
        // Only completed tasks count; tasks in any other state are ignored.
        if (taskState.state != DownloadManager.TaskState.STATE_COMPLETED) {
            return;
        }
        DownloadAction action = taskState.action;
        if (action.isRemoveAction) {
            trackedDownloads.remove(action.uri);
        } else {
            trackedDownloads.put(action.uri, action);
        }
        try {
            // The whole map is written each time. For example, with two downloads kept and one
            // removed, the file afterwards holds one action.
            trackedActionFile.store(trackedDownloads.values().toArray(new DownloadAction[0]));
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onIdle(DownloadManager downloadManager) {
    }
}
