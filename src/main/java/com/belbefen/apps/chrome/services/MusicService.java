/*
 * Media browser service that owns one MediaSessionCompat, a PlaybackManager, a notification
 * manager and a media-route callback. onCreate wires them together: it starts an active
 * MediaRouter scan for routes in a custom control category, builds the session with the playback
 * manager's callback, starts on local playback, and links the session to the router.
 * onStartCommand takes pause, subtitle, metadata and seek requests by intent. The playback manager
 * reports back through onPlaybackStarted and onPlaybackStopped. These set the session's volume
 * handling and audio focus, and cancel or arm a fifteen-minute delayed stop, which ends the
 * service unless its playback is connected.
 */
package com.belbefen.apps.chrome.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.VolumeProviderCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import app.cast.core.common.device.PlaybackDevice;
import app.cast.core.common.device.route.RoutePlayback;
import app.cast.core.common.media.MetadataStore;
import app.cast.core.common.playback.LocalPlayback;
import app.cast.core.common.playback.MusicProvider;
import app.cast.core.common.playback.Playback;
import app.cast.core.common.playback.PlaybackManager;
import app.cast.core.common.service.MusicAudioFocusListener;
import app.cast.core.common.service.MusicProviderCallback;
import app.cast.core.common.service.MusicRouterCallback;
import app.cast.core.common.util.CastHelper;
import com.belbefen.apps.chrome.utils.Logger;
import com.belbefen.apps.chrome.utils.MediaFileUtils;

import com.google.android.gms.cast.framework.SessionManager;
import com.belbefen.apps.chrome.LocalPlayerActivity;
import com.belbefen.apps.chrome.playback.MediaNotificationManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Media browsing manager
 * Media compat session
 * Playback through one of playback controllers
 * MediaRouter route handling
 */
public class MusicService extends MediaBrowserServiceCompat implements PlaybackManager.PlaybackServiceCallback {

    public static final String TAG = "MusicService";
    public static final String CAST_NAME = "com.example.android.uamp.CAST_NAME";
    /**
     * Intent action for commands sent to onStartCommand; the CMD_NAME extra names the command,
     * matched against CMD_PAUSE and CMD_STOP_CASTING.
     */
    public static final String ACTION_CMD = "com.example.android.uamp.ACTION_CMD";
    public static final String CMD_NAME = "CMD_NAME";
    public static final String CMD_PAUSE = "CMD_PAUSE";
    public static final String CMD_STOP_CASTING = "CMD_STOP_CASTING";
    /**
     * Further actions read in onStartCommand, whose data arrive in the DEFAULT_DATA,
     * SUBTITLE_AVAILABLE and START_POSITION extras.
     */
    public static final String ACTION_SUBTITLE_TRACK = "ACTION_SUBTITLE_TRACK";
    public static final String ACTION_POSITION_UPDATE = "ACTION_POSITION_UPDATE";
    public static final String ACTION_SLIDESHOW_START = "ACTION_SLIDESHOW_START";
    public static final String ACTION_SLIDESHOW_STOP = "ACTION_SLIDESHOW_STOP";
    // Delay stopSelf by using a handler.
    public static final long stopDelay = TimeUnit.MINUTES.toMillis(15);
    /**
     * Shared by onStartCommand, onPlaybackStarted, onPlaybackStopped and onDestroy; each of them
     * first clears its queue, so at most one delayed stop message is pending at a time.
     */
    public final StopHandler stopHandler = new StopHandler(this);
    /**
     * Lets CastVolumeProvider run its route volume requests on the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public Bundle extras;


    public enum MetadataType {
        ART, MEDIA, SUBTITLE;
    }

    public PlaybackManager playbackManager;
    public MediaSessionCompat mSession;
    public MediaNotificationManager notificationManager;

    public MediaRouter mediaRouter;
    /**
     * Set to a LocalPlayback in onCreate; onPlaybackStarted and onPlaybackStopped check whether it
     * is a RoutePlayback before touching remote volume or audio focus.
     */
    public Playback playback;
    public PlaybackDevice routePlayback;
    public BroadcastReceiver receiver;
    public boolean castEnabled;
    public SessionManager sessionManager;
    public AudioManager audioManager;
    public SharedPreferences preferences;
    public CastHelper castHelper;
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate");

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaRouter = MediaRouter.getInstance(getApplicationContext());
        // Only routes that advertise this control category are reported to routerCallback, and the
        // active-scan flag keeps the router probing for them until onDestroy removes the callback.
        final MediaRouteSelector customSelector = new MediaRouteSelector.Builder()
                .addControlCategory("com.belbefen.cast.category.ALLSCREEN").build();
        mediaRouter.addCallback(customSelector, routerCallback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        MusicProvider musicProvider = new MusicProvider(this,new MusicProviderCallback(this));
        // The returned instance is discarded; the call only obtains the shared CastHelper, which
        // onDestroy releases through the same getInstance call.
        CastHelper.getInstance(getApplicationContext());
        playback = new LocalPlayback(this);

        // The manager gets this service twice, once as its PlaybackServiceCallback, so its
        // playback changes come back through onPlaybackStarted, onPlaybackStopped,
        // onPlaybackStateChanged and refreshNotification.
        playbackManager = new PlaybackManager(this,this,musicProvider,playback);
        // The same receiver component is the session's media-button receiver and the explicit
        // target of its ACTION_MEDIA_BUTTON broadcast intent.
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        // Pending intents must say they are immutable from Android 12 on (the app targets 34).
        mSession = new MediaSessionCompat(this,"AllScreenService",mediaButtonReceiver,PendingIntent.getBroadcast(this, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver), PendingIntent.FLAG_IMMUTABLE));
        // Publishing the token is what lets media browser clients that pass onGetRoot reach this
        // session.
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(playbackManager.getMediaSessionCallback());
        // Media buttons, transport controls and queue commands all reach the playback manager's
        // callback set just above.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        final Context context = getApplicationContext();
        Intent intent = new Intent(context, LocalPlayerActivity.class);
        // Request code 100 with FLAG_UPDATE_CURRENT means a matching existing PendingIntent is
        // reused with this intent's extras; it opens LocalPlayerActivity from the session.
        PendingIntent pi = PendingIntent.getActivity(context, 100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mSession.setSessionActivity(pi);

        playbackManager.setMediaSession(mSession);

        // start with local playback until route is set
        playbackManager.switchToPlayback(playback,true);
        playbackManager.updatePlaybackState(null);
        // Failing to build the notification manager is fatal: the RemoteException is rethrown
        // unchecked, so onCreate fails and the service does not start.
        try {
            notificationManager = new MediaNotificationManager(this);
        } catch (RemoteException e) {
            Logger.error(e);
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        // Link the media session with the router
        mediaRouter.setMediaSessionCompat(mSession);
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // Teardown order: stop playback, drop the notification, cancel any pending idle stop, end
        // route scanning, release the session, and release CastHelper last.
        playbackManager.handleStopRequest(null);
        notificationManager.stopNotification();
        // Without this, a queued delayed stop could still call stopSelf after the service is
        // destroyed.
        stopHandler.removeCallbacksAndMessages(null);
        mediaRouter.removeCallback(routerCallback);
        mSession.release();
        CastHelper.getInstance(getApplicationContext()).release();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Only this app's own package is given a root, with an empty id and no extras; returning
        // null refuses every other client.
        String packageName = getPackageName();
        if(packageName.equals(clientPackageName)){
            // Set the main browse root
            return new BrowserRoot("", null);
        }else{
            return null;
        }
    }

    @Override
    public void onLoadChildren(@NonNull String parentMediaId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        //not supported yet
    }

    @Override
    public void onLoadChildren(@NonNull String parentMediaId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result, @NonNull Bundle options) {
        //not supported yet
    }

    @Override
    public void onLoadItem(String itemId, @NonNull Result<MediaBrowserCompat.MediaItem> result) {
    }

    @Override
    public void onSearch(@NonNull String query, Bundle extras, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result){
    }

    /**
     * Handles commands and media updates delivered by intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent; it skips all actions but still re-arms
        // the idle stop below.
        if(intent != null){
            String action = intent.getAction();
            String command = intent.getStringExtra(CMD_NAME);
            if(!TextUtils.isEmpty(action)){
                Logger.info(TAG,action);
            }
            if(ACTION_CMD.equals(action)){
                if(CMD_PAUSE.equals(command)){
                    playbackManager.handlePauseRequest();
                }else if (CMD_STOP_CASTING.equals(command)){
                }
            }else if(ACTION_SUBTITLE_TRACK.equals(action)){
                // The subtitle is applied only when there is current metadata, SUBTITLE_AVAILABLE
                // is exactly 0 (a missing extra reads as -1) and the path is non-empty; with
                // metadata but any other values, the playback is told no subtitle exists; without
                // metadata nothing happens.
                String subtitlePath = intent.getStringExtra("DEFAULT_DATA");
                MediaMetadataCompat prev = mSession.getController().getMetadata();
                if(prev != null && intent.getIntExtra("SUBTITLE_AVAILABLE",-1) == 0
                        && !TextUtils.isEmpty(subtitlePath)) {
                    // A copy of the current metadata carries the subtitle path in
                    // METADATA_KEY_COMPILATION, is stored in MetadataStore, and the same media id
                    // is then played again through the session's own transport controls, with the
                    // selected route id in DEFAULT_DATA.
                    MediaMetadataCompat metadata = new MediaMetadataCompat.Builder(prev)
                            .putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, subtitlePath)
                            .build();
                    MetadataStore.getInstance(getApplicationContext()).update(metadata);
                    Bundle extras = new Bundle();
                    extras.putString("DEFAULT_DATA", mediaRouter.getSelectedRoute().getId());

                    mSession.getController().getTransportControls()
                            .playFromMediaId(prev.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), extras);
                }else if(prev != null) {
                    playbackManager.getPlayback().onSubtitleUnavailable();
                }
            }else if("FromIntent".equals(action)){
                MediaMetadataCompat metadata = intent.getParcelableExtra("DEFAULT_DATA");
                MetadataStore.getInstance(getApplicationContext()).add(metadata);
            }else if(ACTION_POSITION_UPDATE.equals(action)){
                // A missing START_POSITION extra reads as 0, so the playback seeks to the start.
                long pos = intent.getLongExtra("START_POSITION",0);
                playbackManager.getPlayback().seekTo(pos);
            }
        }
        // Every start command, with or without an intent, restarts the fifteen-minute idle stop
        // from now.
        stopHandler.removeCallbacksAndMessages(null);
        stopHandler.sendEmptyMessageDelayed(0, stopDelay);
        return Service.START_STICKY;
    }

    /**
     * stop service
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the task away deselects the current route with the stopped reason before the
        // service stops itself.
        mediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        stopSelf();
    }

    @Override
    public void onPlaybackStarted() {
        // Remote volume and audio focus are set up only when the playback is a route
        // playback.
        if(playback instanceof RoutePlayback){
            // A fixed-volume route leaves the volume keys on the local music stream; any other
            // route gets a CastVolumeProvider so key presses change the route's volume.
            if(mediaRouter.getSelectedRoute().getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED){
                mSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
            }else{
                mSession.setPlaybackToRemote(new CastVolumeProvider(mediaRouter.getSelectedRoute()));
            }
            audioManager.requestAudioFocus(focusListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        }
        mSession.setActive(true);
        // No idle stop can fire while playback runs; onPlaybackStopped arms a new one.
        stopHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPlaybackStopped() {
        mSession.setActive(false);
        // Reset the delayed stop handler, so after stopDelay it will be executed again,
        // potentially stopping the service.
        stopHandler.removeCallbacksAndMessages(null);
        stopHandler.sendEmptyMessageDelayed(0, stopDelay);
        // Focus is abandoned only for route playback, matching the only case where
        // onPlaybackStarted requested it.
        if(playback instanceof RoutePlayback){
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        mSession.setPlaybackState(state);
    }

    @Override
    public void refreshNotification() {
        notificationManager.startNotification();
    }

    /**
     * Instance initializer, so this callback exists from construction, before onCreate registers
     * it with the router.
     */
    public final MediaRouter.Callback routerCallback = new MusicRouterCallback(this);

    /**
     * Keeps only a weak reference to the service, so a delayed message waiting up to fifteen
     * minutes does not hold a destroyed service in memory.
     */
    private static class StopHandler extends Handler {
        public final WeakReference<MusicService> serviceRef;

        public StopHandler(MusicService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // The service stops only if it still exists, has a playback, and that playback is not
            // connected; when connected, nothing is re-queued, so the service runs until another
            // call arms a new delayed stop.
            MusicService service = serviceRef.get();
            if (service != null && service.playbackManager.getPlayback() != null) {
                if (service.playbackManager.getPlayback().isConnected()) {
                    return;
                }
                Logger.debug(TAG, "now stopping " + service.playbackManager.getPlayback().isConnected());
                service.stopSelf();
            }
        }
    }

    /**
     * Created at construction like routerCallback; onPlaybackStarted and onPlaybackStopped pass it
     * when requesting and abandoning focus.
     */
    public AudioManager.OnAudioFocusChangeListener focusListener = new MusicAudioFocusListener(this);

    /**
     * Absolute volume provider for one route, its range and starting level taken from the route's
     * maximum and current volume when the session switches to remote playback.
     */
    public class CastVolumeProvider extends VolumeProviderCompat {

        public MediaRouter.RouteInfo route;
        public CastVolumeProvider(MediaRouter.RouteInfo route) {
            super(VOLUME_CONTROL_ABSOLUTE, route.getVolumeMax(), route.getVolume());
            this.route = route;
        }

        @Override
        public void onAdjustVolume(final int direction) {
            // The request runs later on the main thread and is dropped when MediaFileUtils.isImage
            // accepts the current metadata's display subtitle.
            mainHandler.post(() ->{
                String displaySubtitle = mSession.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
                if(!MediaFileUtils.isImage(displaySubtitle)){
                    route.requestUpdateVolume(direction);
                }
            });
        }

        @Override
        public void onSetVolumeTo(final int volume) {
            mainHandler.post(() -> {
                String displaySubtitle = mSession.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
                if(!MediaFileUtils.isImage(displaySubtitle)){
                    route.requestSetVolume(volume);
                    // Only the absolute setter updates the provider's reported level;
                    // onAdjustVolume leaves that to the route.
                    setCurrentVolume(volume);
                }
            });
        }
    }

}
