/*
 * Keeps one media session for the process that links a CastPlayback to Android's media session,
 * media router, audio focus, wake lock and notification, and stores session state as a JSON string
 * in PrefsStore. Construction reads or creates that record through startSession.
 * attachCastAppService must run before initialize, because initialize reads the lateinit
 * castAppService. initialize registers a broadcast receiver and a route callback; route events
 * then reset, reconnect or clear playback. CastPlayback calls onPlay, onPause and onResume back
 * here to switch local and remote volume, take or drop focus and the wake lock, and arm or cancel
 * a 15-minute stop timer.
 */
package com.veltavo.playback

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.VolumeProviderCompat
import androidx.media.session.MediaButtonReceiver
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

import utils.CastContextManager
import utils.JsonUtils
import utils.NetworkUtils

import com.connectsdk.model.CastMediaInfo
import com.veltavo.LocalPlayerActivity
import com.veltavo.services.CastAppService

import routing.MediaRouterHelper

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import logging.ErrorLogger

import core.PrefsStore
import core.SingletonHolder

import analytics.CastAnalytics

/**
 * The constructor is private, so instances come from the SingletonHolder companion, which passes a
 * Context. As the PlaybackListener, this object receives play, pause, resume, state and
 * notification calls from CastPlayback.
 */
class VeltaVoSession private constructor(context: Context) : CastPlayback.PlaybackListener {

    /**
     * Taken in initialize and again in each onPlay; released in onPause and destroy.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var notificationManager: MediaNotificationManager
    /**
     * Set only by attachCastAppService; initialize, the timeout handler and destroy's notification
     * path all need it.
     */
    private lateinit var castAppService: CastAppService

    /**
     * Only the application context is kept, so the singleton holds no Activity.
     */
    private val appContext: Context = context.applicationContext
    /**
     * The steps are ordered: the session is created and stored before its token goes to the
     * service, and its callback and flags are set before CastPlayback attaches to it. The
     * notification is built only once the session exists. A second call registers the receiver and
     * route callback again and stores a new MediaSessionCompat in place of the old one.
     */
    @SuppressLint("WakelockTimeout")
    fun initialize() {

        // Unregistered in destroy; see deviceSelectedReceiver for what a "DeviceSelected"
        // broadcast does.
        LocalBroadcastManager.getInstance(appContext)
            .registerReceiver(deviceSelectedReceiver, IntentFilter("DeviceSelected"))


        audioManager = (appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager)


        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VeltaVo:WakeLock")
        // Acquired with no timeout; it is released in onPause and in destroy.
        wakeLock.acquire()


        // Discovery is limited to routes with this control category, and the active-scan flag
        // makes the router probe for them while routeCallback stays registered.
        val selector: MediaRouteSelector = MediaRouteSelector.Builder()
            .addControlCategory("com.belbefen.cast.category.ALLSCREEN")
            .build()
        MediaRouter.getInstance(appContext)
            .addCallback(selector, routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)


        // A new CastPlayback replaces the one built at construction, and every attach step below
        // uses this new instance.
        castPlayback = CastPlayback(this,appContext)

        val mediaButtonReceiver =
            ComponentName(appContext.packageName, MediaButtonReceiver::class.java.name)
        val mbrIntent = Intent(Intent.ACTION_MEDIA_BUTTON)

        // FLAG_IMMUTABLE is applied only from API 23 up; older versions get FLAG_UPDATE_CURRENT
        // alone.
        val mediaButtonPendingIntent = PendingIntent.getBroadcast(
            appContext, 0, mbrIntent, if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
        )

        // On devices CastAnalytics reports as legacy, the session is built without the
        // media-button component and pending intent.
        val mediaSession = if (CastAnalytics.isLegacyDevice()) {
            MediaSessionCompat(appContext, TAG)
        } else {
            MediaSessionCompat(appContext, TAG, mediaButtonReceiver, mediaButtonPendingIntent)
        }

        setMediaSession(mediaSession)
        // Needs castAppService set by attachCastAppService, otherwise this lateinit access throws.
        castAppService.setSessionToken(getMediaSession().getSessionToken())

        getMediaSession().setCallback(castPlayback.getMediaSessionCallback())


        // Declares that this session accepts queue commands from controllers.
        getMediaSession().setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS)

        val intent = Intent(appContext, LocalPlayerActivity::class.java)
        // Tapping the session in system UI opens LocalPlayerActivity; it uses request code 100,
        // where the media-button broadcast uses 0.
        val sessionActivityIntent = PendingIntent.getActivity(
            appContext,
            100,
            intent,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        getMediaSession().setSessionActivity(sessionActivityIntent)

        castPlayback.attachMediaSession(getMediaSession())

        this.notificationManager = MediaNotificationManager(castAppService)
        this.notificationManager.update()

        // The router and MediaRouterHelper are both pointed at the same session object.
        MediaRouter.getInstance(appContext).setMediaSessionCompat(getMediaSession())
        MediaRouterHelper.getInstance(appContext).attachMediaSession(getMediaSession())
    }

    /**
     * Undoes what initialize set up. The route is unselected while routeCallback is still
     * registered, so onRouteUnselected can still reset playback and cancel the notification. After
     * the listener is cleared, CastPlayback can no longer call onPause or onPlay back into this
     * object.
     */
    fun destroy() {
        ErrorLogger.logDebug(TAG, "onDestroy")
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(deviceSelectedReceiver)
        MediaRouter.getInstance(appContext).unselect(MediaRouter.UNSELECT_REASON_STOPPED)
        castPlayback.setListener(null)
        notificationManager.cancel(true)
        timeoutHandler.removeCallbacksAndMessages(null)
        audioManager.abandonAudioFocus(audioFocusListener)
        if (wakeLock.isHeld) wakeLock.release()
        MediaRouter.getInstance(appContext).removeCallback(routeCallback)
        getMediaSession().release()
        // Removing the stored record means the next construction's startSession builds a fresh
        // one.
        clearSavedSession()
        CastContextManager.getInstance(appContext).release()
        // Only this companion field is cleared here.
        instance = null
    }

    /**
     * Extras that are missing default to true. Example: AUTO_PLAY true, DEFAULT_DATA false,
     * LOCAL_PLAYBACK false makes the outer test fail and nothing happens. DEFAULT_DATA false with
     * LOCAL_PLAYBACK true unselects the route, then loads the saved URL and plays locally.
     */
    private val deviceSelectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val autoPlay = intent.getBooleanExtra("AUTO_PLAY", true)
            if (autoPlay && (intent.getBooleanExtra(
                    "DEFAULT_DATA",
                    true
                ) || PrefsStore.get("LOCAL_PLAYBACK", true))
            ) {
                val useDefaultRoute = intent.getBooleanExtra("DEFAULT_DATA", true)

                // With the default route and no connection, onRouteSelected is called by hand for
                // the router's selected route, which runs its reset and reconnect logic.
                if (useDefaultRoute && !castPlayback.isConnected()) {
                    routeCallback.onRouteSelected(
                        MediaRouter.getInstance(context),
                        MediaRouter.getInstance(context).selectedRoute
                    )
                } else if (!useDefaultRoute) {
                    MediaRouter.getInstance(context).unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED)
                }


                val url = castPlayback.getSavedUrl()

                // Without a saved URL nothing loads, but the route change above has already taken
                // effect.
                if (url == null || url.isEmpty()) return

                castPlayback.loadMedia()
                if (PrefsStore.get("LOCAL_PLAYBACK", true))
                    castPlayback.playLocal()
            }
        }
    }


    /**
     * Copies each field from the parsed JSON and returns that object, which startSession keeps as
     * sessionData. Missing keys give: sessionId keeps its value (or ""), lastRouteId "",
     * lastUpdateMillis 0, position 0, booleans false, volumes 0, speed "1" as 1.0f. Stored media
     * info is used only when none is already in memory. A speed string that is not a number makes
     * toFloat throw NumberFormatException.
     */
    fun restoreSession(json: String): JSONObject {
        val data = JsonUtils.parse(json)
        sessionId = data.optString("sessionId", sessionId ?: "")
        currentMediaInfo =
            if (currentMediaInfo == null && data.optJSONObject("mediaInfo") != null)
                CastMediaInfo(data.optJSONObject("mediaInfo")) else currentMediaInfo
        lastRouteId = data.optString("lastRouteId", "")
        lastUpdateMillis = data.optLong("sessionLastUpdateMillis")
        position = data.optLong("position", 0)
        localAudio = data.optBoolean("localAudio")
        muteRemoteAudio = data.optBoolean("muteRemoteAudio")
        volumeLocal = data.optInt("volumeLocal", 0)
        volumeRemote = data.optInt("volumeRemote", 0)
        playbackSpeed = data.optString("playbackSpeed", "1").toFloat()
        return data
    }

    /**
     * A failed notification refresh is logged and the timer is still reset. Removing pending
     * messages first leaves exactly one timeout queued, so each call restarts the full 15 minutes.
     */
    fun refreshTimeout() {
        try {
            refreshNotification()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
        timeoutHandler.removeCallbacksAndMessages(null)
        timeoutHandler.sendEmptyMessageDelayed(0, SESSION_TIMEOUT_MILLIS)
    }

    /**
     * Only the first start of a process writes a fresh record; any saved "VeltaVoSession"
     * string wins and the sessionId argument is then ignored. The fresh record is kept in memory
     * only until saveSessionState stores it.
     */
    fun startSession(sessionId: String): JSONObject {
        val sessionString = PrefsStore.get("VeltaVoSession", "")
        return if (sessionString.length == 0) {
            sessionData = JSONObject()
            JsonUtils.put(sessionData, "sessionId", sessionId)
            // When JsonUtils reports an active cast session, getCurrentRouteId returns
            // lastRouteId, which is set only below at 223, so this stores its earlier value.
            JsonUtils.put(sessionData, "lastRouteId", getCurrentRouteId())
            JsonUtils.put(sessionData, "sessionLastUpdateMillis", System.currentTimeMillis())
            JsonUtils.put(sessionData, "host", host)
            // Version 2 is written here and in saveSessionState; restoreSession never reads it.
            JsonUtils.put(sessionData, "version", 2);
            JsonUtils.put(sessionData, "localAudio", localAudio)
            // Speed is stored as a string and parsed back with toFloat in restoreSession.
            JsonUtils.put(sessionData, "playbackSpeed", playbackSpeed.toString())
            JsonUtils.put(sessionData, "muteRemoteAudio", muteRemoteAudio)
            JsonUtils.put(sessionData, "volumeRemote", volumeRemote)
            JsonUtils.put(sessionData, "volumeLocal", volumeLocal)
            this.sessionId = sessionId
            lastRouteId = getCurrentRouteId()
            lastUpdateMillis = System.currentTimeMillis()
            sessionData
        } else {
            sessionData = restoreSession(PrefsStore.get("VeltaVoSession", ""))
            sessionData
        }
    }


    // Stops the service once the timeout elapses without a connected cast session.
    private class TimeoutHandler internal constructor(session: VeltaVoSession) :
        Handler(Looper.getMainLooper()) {
        /**
         * Because the reference is weak, a queued timeout does not keep the session alive;
         * messages run on the main looper.
         */
        private val sessionRef = WeakReference(session)

        /**
         * Every message is handled the same way. A connected cast playback leaves the service
         * running; a collected session does nothing.
         */
        override fun handleMessage(msg: Message) {
            val session = sessionRef.get()
            if (session?.castPlayback != null) {
                if (session.castPlayback.isConnected()) {
                    return
                }
                session.castAppService.stopService(Intent(session.appContext, CastAppService::class.java))
            }
        }
    }

    /**
     * Returns false when there is no current media. Otherwise one match on either CastMediaInfo
     * value, c or l(), is enough.
     */
    fun isSameMedia(info: CastMediaInfo): Boolean {
        return currentMediaInfo != null && ((currentMediaInfo?.c.equals(info.c)
                || (currentMediaInfo?.l().equals(info.l()))))
    }


    /**
     * Writes each field into the shared sessionData, replaces sessionId with the argument, and
     * stores the whole JSON string. The in-memory lastUpdateMillis is not updated, so
     * reconnectRoute's window still counts from the value set by startSession or restoreSession.
     */
    fun saveSessionState(sessionId: String) {
        JsonUtils.put(sessionData, "sessionId", sessionId)
        JsonUtils.put(sessionData, "lastRouteId", getCurrentRouteId())
        JsonUtils.put(sessionData, "sessionLastUpdateMillis", System.currentTimeMillis())
        JsonUtils.put(sessionData, "position", position)
        JsonUtils.put(sessionData, "version", 2);
        JsonUtils.put(sessionData, "localAudio", localAudio)
        JsonUtils.put(sessionData, "playbackSpeed", playbackSpeed.toString())
        JsonUtils.put(sessionData, "muteRemoteAudio", muteRemoteAudio)
        JsonUtils.put(sessionData, "volumeRemote", volumeRemote)
        JsonUtils.put(sessionData, "volumeLocal", volumeLocal)
        JsonUtils.put(sessionData, "host", host)
        JsonUtils.put(sessionData, "mediaInfo", currentMediaInfo?.M())
        PrefsStore.put("VeltaVoSession", sessionData.toString())
    }

    /**
     * Kept under its own "CastMediaInfo" key, which loadSavedMediaInfo reads and clearSavedSession
     * leaves in place.
     */
    fun saveMediaInfo(mediaInfo: CastMediaInfo) {
        currentMediaInfo = mediaInfo
        PrefsStore.put("CastMediaInfo", mediaInfo.M().toString())
    }

    fun setLocalAudio(localAudio: Boolean) {
        this.localAudio = localAudio
    }

    fun setCurrentMediaInfo(currentMediaInfo: CastMediaInfo?) {
        this.currentMediaInfo = currentMediaInfo
    }

    /**
     * Every getMediaSession call returns the stored object; the previous session is not released
     * here.
     */
    fun setMediaSession(mediaSession: MediaSessionCompat) {
        this.mediaSession = mediaSession
    }

    fun setMuteRemoteAudio(muteRemoteAudio: Boolean) {
        this.muteRemoteAudio = muteRemoteAudio
    }

    fun setPlaybackSpeed(playbackSpeed: Float) {
        this.playbackSpeed = playbackSpeed
    }

    /**
     * The max volumes are held only in memory; saveSessionState does not write them.
     */
    fun setVolumeMaxRemote(volumeMaxRemote: Int) {
        this.volumeMaxRemote = volumeMaxRemote
    }

    fun setVolumeMaxLocal(volumeMaxLocal: Int) {
        this.volumeMaxLocal = volumeMaxLocal
    }

    fun setPosition(position: Long) {
        this.position = position
    }

    /**
     * Works only within 15 minutes of lastUpdateMillis. Example: 10 minutes ago selects the route;
     * 20 minutes ago, or 0 with no record, does nothing. Routes without extras, or whose "id"
     * extra contains "WebReceiver", are skipped. After selecting, the state is saved again under
     * the current sessionId.
     */
    fun reconnectRoute(route: MediaRouter.RouteInfo?) {


        if (System.currentTimeMillis() - lastUpdateMillis < TimeUnit.MINUTES.toMillis(15)) {
            if (route != null && route.getExtras() != null) {
                val id = route.getExtras()!!.getString("id", "")
                if (id.contains("WebReceiver")) {
                    return
                }
                MediaRouter.getInstance(appContext).selectRoute(route)
                saveSessionState(sessionId ?: "")
            }
        }
    }

    /**
     * saveSessionState overwrites the fields it knows with current values. Example: a "position"
     * in the passed object becomes the current position, so only keys it does not write keep the
     * passed values.
     */
    fun loadSession(session: JSONObject) {
        sessionData = session
        saveSessionState(session.optString("sessionId"))
    }


    override fun refreshNotification() {
        notificationManager.update()
    }

    /**
     * Snapshots the current volume before the session goes inactive, then arms the 15-minute stop
     * timer and lets the device sleep.
     */
    override fun onPause() {
        // The volume goes into the local or remote field according to the current playback type,
        // so onPlay can restore it later.
        if (getMediaSession().controller.playbackInfo.playbackType == MediaControllerCompat.PlaybackInfo.PLAYBACK_TYPE_LOCAL) {
            volumeLocal = getMediaSession().controller.playbackInfo.currentVolume
        } else {
            volumeRemote = getMediaSession().controller.playbackInfo.currentVolume
        }
        getMediaSession().isActive = false
        // Same timer reset as refreshTimeout, without refreshing the notification.
        timeoutHandler.removeCallbacksAndMessages(null)
        timeoutHandler.sendEmptyMessageDelayed(0, SESSION_TIMEOUT_MILLIS)
        audioManager.abandonAudioFocus(audioFocusListener)
        if (wakeLock.isHeld) wakeLock.release()
    }

    override fun setPlaybackState2(newState: PlaybackStateCompat) {
        getMediaSession().setPlaybackState(newState)
    }

    /**
     * Cases: not connected uses the local music stream; a connected route with fixed volume also
     * uses the local stream; a connected route with variable volume uses a RemoteVolumeProvider,
     * with extra steps for localAudio. Audio focus, the wake lock and timer cancelling then follow
     * in every case.
     */
    override fun onPlay(extras: Bundle?) {


        // This snapshot is taken before the playback type changes below, so it reads the volume of
        // the mode being left.
        if (getMediaSession().controller.playbackInfo.playbackType == MediaControllerCompat.PlaybackInfo.PLAYBACK_TYPE_LOCAL) {
            volumeLocal = getMediaSession().controller.playbackInfo.currentVolume
        } else {
            volumeRemote = getMediaSession().controller.playbackInfo.currentVolume
        }

        if (castPlayback.isConnected()) {
            // A fixed-volume route cannot be changed, so volume keys are sent to the local music
            // stream.
            if (MediaRouter.getInstance(appContext).selectedRoute.volumeHandling ==
                MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED
            ) {
                getMediaSession().setPlaybackToLocal(AudioManager.STREAM_MUSIC)
                getMediaSession().setActive(true)
            } else {
                if (localAudio) {
                    try {
                        // LOCAL_AUDIO is sent only when CastPlayback has no route id. It goes
                        // through transport controls to the callback set in initialize.
                        if (castPlayback.getRouteId() == null) {
                            getMediaSession().getController().getTransportControls()
                                .sendCustomAction("LOCAL_AUDIO", null)
                        }
                        // Going remote first makes the next setVolumeTo act on the route through
                        // RemoteVolumeProvider.
                        getMediaSession().setPlaybackToRemote(
                            RemoteVolumeProvider(
                                MediaRouter.getInstance(appContext).selectedRoute
                            )
                        )
                        getMediaSession().setActive(true)
                        // Example: volumeRemote 7, volumeLocal 5 sets the route to 0, switches the
                        // session to the local stream and sets it to 5. With volumeLocal 0 the
                        // local stream is left as it is.
                        if (muteRemoteAudio) {
                            if (volumeRemote > 0)
                                getMediaSession().controller
                                    .setVolumeTo(0, AudioManager.FLAG_ALLOW_RINGER_MODES)

                            getMediaSession().setPlaybackToLocal(AudioManager.STREAM_MUSIC)
                            getMediaSession().setActive(true)
                            if (volumeLocal > 0)
                                getMediaSession().controller.setVolumeTo(
                                    volumeLocal,
                                    AudioManager.FLAG_ALLOW_RINGER_MODES
                                )
                        } else {
                            if (volumeRemote > 0) getMediaSession().controller.setVolumeTo(
                                volumeRemote,
                                AudioManager.FLAG_ALLOW_RINGER_MODES
                            )
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                } else {
                    getMediaSession().setPlaybackToRemote(
                        RemoteVolumeProvider(
                            MediaRouter.getInstance(appContext).selectedRoute
                        )
                    )
                    getMediaSession().setActive(true)
                    // The volume is sent only when it differs. Example: saved 6 and current 6
                    // sends nothing.
                    if (volumeRemote > 0 && getMediaSession().controller.playbackInfo.currentVolume != volumeRemote) getMediaSession().controller.setVolumeTo(
                        volumeRemote,
                        AudioManager.FLAG_ALLOW_RINGER_MODES
                    )
                }
            }
        } else {
            getMediaSession().setPlaybackToLocal(AudioManager.STREAM_MUSIC)
            getMediaSession().isActive = true
        }

        // API 26 and up use AudioFocusRequest. Delayed gain is accepted, and with
        // pause-when-ducked set, ducking is reported to the listener instead of applied. The
        // request result is ignored in both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                    )
                    .setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusListener).build()
            audioManager.requestAudioFocus(request)
        } else {
            audioManager.requestAudioFocus(
                audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }

        if (!wakeLock.isHeld())
            wakeLock.acquire()

        // Cancels any pending stop while playing; onPause or refreshTimeout arm it again.
        timeoutHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs the same path as play, using the controller's extras.
     */
    override fun onResume() {
        onPlay(getMediaSession().controller.extras)

    }


    /**
     * Returns this so calls can be chained.
     */
    fun attachCastAppService(service: CastAppService): VeltaVoSession {
        castAppService = service
        return this
    }

    /**
     * Removes only the "VeltaVoSession" key; the "CastMediaInfo" key stays.
     */
    fun clearSavedSession() {
        ErrorLogger.logInfo("destroySession")
        PrefsStore.prefs().edit()
            .remove("VeltaVoSession")
            .apply()
    }

    fun resetPlayback() {
        castPlayback.reset()
    }

    /**
     * Stored media info takes precedence; with none stored, the in-memory value is returned, which
     * may be null.
     */
    fun loadSavedMediaInfo(): CastMediaInfo? {
        return if (PrefsStore.get("CastMediaInfo", "").length == 0) {
            currentMediaInfo
        } else {
            CastMediaInfo(JsonUtils.parse(PrefsStore.get("CastMediaInfo", "")))
        }
    }

    /**
     * While JsonUtils reports an active cast session, the remembered lastRouteId wins over the
     * router's selected route.
     */
    fun getCurrentRouteId(): String? {
        return if (JsonUtils.isCastSessionActive(appContext)) {
            lastRouteId
        } else {
            MediaRouter.getInstance(appContext).selectedRoute.id
        }
    }

    fun getRouteCallback(): MediaRouter.Callback {
        return routeCallback
    }

    fun getCurrentMediaInfo(): CastMediaInfo? {
        return currentMediaInfo
    }

    fun getMediaSession(): MediaSessionCompat {
        return mediaSession
    }

    fun getCastPlayback(): CastPlayback {
        return castPlayback
    }

    fun getPlaybackSpeed(): Float {
        return playbackSpeed
    }

    fun isLocalAudio(): Boolean {
        return localAudio
    }

    fun isMuteRemoteAudio(): Boolean {
        return muteRemoteAudio
    }

    fun getVolumeMaxRemote(): Int {
        return volumeMaxRemote
    }

    fun getVolumeMaxLocal(): Int {
        return volumeMaxLocal
    }

    fun getPosition(): Long {
        return position
    }

    companion object Companion : SingletonHolder<VeltaVoSession, Context>(::VeltaVoSession) {

        const val TAG = "VeltaVoSession"

        /**
         * Separate from the SingletonHolder base; here it is only cleared, in destroy.
         */
        var instance: VeltaVoSession? = null

        /**
         * A transient loss pauses when nothing is connected or when INCOMING_CALL_PAUSE is set; a
         * full loss pauses only when it is set. Example: connected, preference false, transient
         * loss keeps playing. Gain and duck changes are ignored.
         */
        private fun handleAudioFocusChange(
            session: VeltaVoSession,
            focusChange: Int
        ) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    if (!session.castPlayback.isConnected() || PrefsStore.get(
                            "INCOMING_CALL_PAUSE",
                            false
                        )
                    ) session.getMediaSession().controller.transportControls.pause()
                }

                AudioManager.AUDIOFOCUS_LOSS -> {
                    if (PrefsStore.get("INCOMING_CALL_PAUSE", false)) session.getMediaSession().controller.transportControls.pause()
                }
            }
        }

        /**
         * 15 minutes is 900000 ms, used by onPause and refreshTimeout. reconnectRoute uses the
         * same length written out separately.
         */
        val SESSION_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(15)
    }

    /**
     * Property initializers run in text order, so this handler exists before castPlayback and the
     * session fields declared below.
     */
    private val timeoutHandler = TimeoutHandler(this)

    private lateinit var audioManager: AudioManager
    /**
     * This single listener is used for both requesting and abandoning focus, so abandoning matches
     * the request.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        handleAudioFocusChange(this, focusChange)
    }

    /**
     * Absolute volume control whose max and starting level come from the route at construction.
     * Requests are posted to the main thread for MediaRouter. Only onSetVolumeTo updates the
     * provider's currentVolume; adjustments do not.
     */
    inner class RemoteVolumeProvider(private val routeInfo: MediaRouter.RouteInfo) : VolumeProviderCompat(
        VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, routeInfo.volumeMax, routeInfo.volume
        ) {
        override fun onAdjustVolume(direction: Int) {
            mainHandler.post {
                routeInfo.requestUpdateVolume(direction)
            }
        }
        override fun onSetVolumeTo(volume: Int) {
            mainHandler.post {
                routeInfo.requestSetVolume(volume)
                currentVolume = volume
            }
        }

    }


    private val mainHandler = Handler(Looper.getMainLooper())

    private val routeCallback: MediaRouter.Callback = object : MediaRouter.Callback() {
        // Without an active cast session, playback is reset, a reconnect is tried, and the route
        // is marked active when a position is saved. Example: position 120000 gives true, 0 gives
        // false. The router is pointed at the session in either case.
        override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo) {

            if (!JsonUtils.isCastSessionActive(context)) {
                castPlayback.reset()
                reconnectRoute(route)
                castPlayback.isRouteActive = getPosition() > 0
                CastAnalytics.getInstance().logSessionStart()
            }
            MediaRouter.getInstance(context).setMediaSessionCompat(getMediaSession())

        }

        // With LOCAL_PLAYBACK on, metadata stays and only the route flag is cleared; otherwise the
        // metadata is removed. The notification is cancelled either way.
        override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
            resetPlayback()
            val localPlayback = PrefsStore.get("LOCAL_PLAYBACK", true)
            if (localPlayback) {
                castPlayback.isRouteActive = false
            } else {
                getMediaSession().setMetadata(null)
            }

            notificationManager.cancel(true)
            CastAnalytics.getInstance().logSessionEnd()
        }

        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
            // Default and Bluetooth routes never trigger a reconnect.
            if (route.isDefault || route.isBluetooth) return
            if (PrefsStore.get("RECONNECT_LAST_CAST_DEVICE", true)) {
                // Only the remembered route reconnects, and reconnectRoute still applies its
                // 15-minute window.
                if (TextUtils.equals(route.id, getCurrentRouteId())) {
                    reconnectRoute(route)
                }
            }
        }
    }

    /**
     * Built at construction so getCastPlayback works before initialize, which replaces it.
     */
    private var castPlayback: CastPlayback = CastPlayback(this, context)

    private var currentMediaInfo: CastMediaInfo? = null

    private var lastRouteId: String? = null
    /**
     * Built once at construction from the local IP and the DEFAULT_PORT preference, 8089 by
     * default. It is written into the session JSON but never read back.
     */
    private val host =
        "http://" + NetworkUtils.getLocalIpAddress(context) + ":" + PrefsStore.get("DEFAULT_PORT", 8089)
    /**
     * Stays 0 until startSession creates a record or restoreSession reads one.
     */
    private var lastUpdateMillis: Long = 0
    private var sessionId: String? = null
    /**
     * The one JSON record that saveSessionState changes; startSession and loadSession replace it.
     */
    private var sessionData = JSONObject()
    private var localAudio = false
    private var muteRemoteAudio = false
    private var playbackSpeed = 1f
    /**
     * A volume of 0 means nothing to restore: onPlay skips setVolumeTo whenever the saved value is
     * 0.
     */
    private var volumeLocal = 0
    private var volumeRemote = 0
    private var volumeMaxLocal = 0
    private var volumeMaxRemote = 0
    private var position: Long = 0L

    /**
     * Runs after every property initializer above it, so startSession sees the declared defaults
     * for host, volumes and speed; a stored "VeltaVoSession" string replaces them through
     * restoreSession.
     */
    init{
        CastContextManager.getInstance(context)
        // An empty id goes into a fresh record; a stored record ignores it.
        startSession("")
    }
}
