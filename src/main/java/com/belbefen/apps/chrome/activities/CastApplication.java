/*
 * Sets up process-wide services at startup and builds an ExoPlayer download stack lazily. onCreate
 * creates the static AppComponent, and on Android P and later gives any process other than the
 * main one its own WebView data directory. It then turns on Firebase Analytics and Crashlytics and
 * computes the user agent that every HTTP data source factory here uses. The download manager, its
 * tracker and the LRU-evicted SimpleCache are created on first request through getDownloadManager
 * or getDownloadTracker. They share one storage directory, and buildDataSourceFactory reads and
 * writes through that same cache.
 */
package com.belbefen.apps.chrome.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.belbefen.apps.chrome.download.DownloadTracker;
import com.belbefen.apps.chrome.utils.Logger;
import com.belbefen.apps.chrome.utils.MediaFileUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloaderConstructorHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belbefen.apps.chrome.R;

import io.fabric.sdk.android.Fabric;

import injection.AppComponent;

import java.io.File;
import java.util.List;

public class CastApplication extends MultiDexApplication {
    public static final int MAX_SIMULTANEOUS_DOWNLOADS = 2;
    public static final String DOWNLOADS_DIR_NAME = "downloads";
    public static final String ACTIONS_FILE_NAME = "actions";
    public static final String TRACKED_ACTIONS_FILE_NAME = "tracked_actions";
    public FirebaseAnalytics analytics;

    public String userAgent;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the largest single file the cache sink writes.
     */
    public final long maxSinkFileBytes = 10 * 1024 * 1024;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; past this size the evictor removes the least recently
     * used cache content.
     */
    public final long maxCacheBytes = 100 * 1024 * 1024;
    public DownloadTracker downloadTracker;
    public Cache downloadCache;
    public DownloadManager downloadManager;
    public File storageDir;
    /** Whether the web browser's drawer switch asked for incognito browsing. */
    public static boolean sIncognitoEnabled;
    private static AppComponent appComponent;

    /** The web browser's shared objects (stores, preferences, search engines). */
    public static AppComponent getAppComponent() {
        return appComponent;
    }

    /**
     * Looks for the entry whose pid matches this process and returns its name, or null when none
     * matches.
     */
    private String getProcessName(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * Synchronized so that only one SimpleCache is ever created on the downloads folder, which
     * both the download manager and playback use.
     */
    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getStorageDir(), DOWNLOADS_DIR_NAME);
            downloadCache = new SimpleCache(downloadContentDirectory,
                    new LeastRecentlyUsedCacheEvictor(maxCacheBytes));
        }
        return downloadCache;
    }

    /**
     * The external app directory can be null when shared storage is unavailable, so internal
     * storage is used instead. Every caller is a synchronized method, so the lazy assignment is
     * not raced.
     */
    private File getStorageDir() {
        if (storageDir == null) {
            storageDir = getExternalFilesDir(null);
            if (storageDir == null) {
                storageDir = getFilesDir();
            }
        }
        return storageDir;
    }

    /**
     * Can be called repeatedly; the manager and tracker are created together on the first call.
     * The tracker reads through the cached data source and is registered as a listener on the
     * manager, and the two action files live in the storage directory.
     */
    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            DownloaderConstructorHelper downloaderConstructorHelper =
                    new DownloaderConstructorHelper(getDownloadCache(), createHttpDataSourceFactory());
            downloadManager = new DownloadManager(downloaderConstructorHelper,
                    MAX_SIMULTANEOUS_DOWNLOADS, 5,
                    new File(getStorageDir(), ACTIONS_FILE_NAME));
            downloadTracker = new DownloadTracker(this,buildDataSourceFactory(),
                    new File(getStorageDir(), TRACKED_ACTIONS_FILE_NAME));
            downloadManager.addListener(downloadTracker);
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files right after the base context is attached, before
        // onCreate runs.
        MultiDex.install(this);
    }

    public HttpDataSource.Factory createHttpDataSourceFactory() {
        // userAgent is only set in onCreate, so factories created before then get a null user
        // agent.
        return new DefaultHttpDataSourceFactory(userAgent, new DefaultBandwidthMeter());
    }

    public DownloadManager getDownloadManager() {
        initDownloadManager();
        return downloadManager;
    }

    public DownloadTracker getDownloadTracker() {
        initDownloadManager();
        return downloadTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before anything else, so getAppComponent returns a value for the rest of the
        // process lifetime.
        appComponent = new AppComponent(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            // On Android P and later, a process whose name differs from the package name gets a
            // WebView data directory suffix equal to its process name.
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        Fabric.with(this, new Crashlytics());
        userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        MediaFileUtils.init(this);
        Logger.init(this);
    }

    /** Returns a {@link DataSource.Factory}. */
    public DataSource.Factory buildDataSourceFactory() {
        // Handles local URIs as well as HTTP; HTTP requests go through the shared user-agent
        // factory.
        DefaultDataSourceFactory upstreamFactory =
                new DefaultDataSourceFactory(this, new DefaultBandwidthMeter(), createHttpDataSourceFactory());
        return createCacheDataSourceFactory(upstreamFactory, getDownloadCache());
    }

    private CacheDataSourceFactory createCacheDataSourceFactory(
            DefaultDataSourceFactory upstreamFactory, Cache cache) {
        // Reads cached data through file sources and writes new data through the size-capped sink.
        // FLAG_BLOCK_ON_CACHE waits while another reader holds a cached span, and
        // FLAG_IGNORE_CACHE_ON_ERROR bypasses the cache after a cache error.
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                new FileDataSourceFactory(),
                /* cacheWriteDataSinkFactory= */ new CacheDataSinkFactory(cache, maxSinkFileBytes),
                CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                /* eventListener= */ null);
    }
}
