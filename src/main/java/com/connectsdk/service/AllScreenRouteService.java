package com.connectsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.command.URLServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Implements both media interfaces itself, so getMediaPlayer and getMediaControl hand back this
 * same instance.
 */
public class AllScreenRouteService extends DeviceService implements
        MediaPlayer, MediaControl {

    /**
     * Service id used both for this service and for its discovery filter.
     */
    public static final String ID = "AllScreenRoute";

    /**
     * Poll runnables are posted here, so each poll starts on the main thread while its network
     * request runs in the background through sendCommand.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Local records only; nothing is sent to the device when one is added. The poll walks this
     * list after each successful play-state read and picks entries by target name.
     */
    public List<URLServiceSubscription<?>> subscriptions = new ArrayList<URLServiceSubscription<?>>();

    /**
     * Delay in milliseconds between polls; the first poll also waits this long after startTimer.
     */
    public final static long KEEP_ALIVE_PERIOD = 5000;

    /**
     * Current poll; non-null only between startTimer and stopTimer, and the runnable reposts
     * itself through this field.
     */
    public Runnable playStateRunnable;
    /**
     * Target name of play-state subscriptions, compared case-insensitively by the poll.
     */
    public static final String PLAY_STATE = "PlayState";

    public Timer timer;

    /**
     * Last values read from playback-info; both are 0 until a reply carries "duration", and they
     * stay unchanged when a reply lacks it.
     */
    public long mediaDuration;
    public long playbackPosition;

    /**
     * Subtitle index from the last reply with a duration, -1 when that reply had no "subtitle", 0
     * before any such reply.
     */
    public int subtitleTrack;

    public AllScreenRouteService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);

    }

    @Override
    public boolean isConnectable() {
        // The connect step is a playback-info read, so any reachable device can be attempted.
        return true;
    }

    @Override
    public void updateCapabilities() {
        List<String> capabilities = new ArrayList<String>();

        capabilities.add("MediaPlayer.Display.Image");
        capabilities.add("MediaPlayer.Play.Video");
        capabilities.add("MediaPlayer.Play.Audio");
        capabilities.add("MediaPlayer.Close");
        capabilities.add("MediaPlayer.MetaData.Title");
        capabilities.add("MediaPlayer.Subtitle.WebVTT");
        capabilities.add("MediaPlayer.MediaInfo.Get");
        capabilities.add("MediaPlayer.MediaInfo.Subscribe");

        capabilities.add("MediaControl.FastForward");
        capabilities.add("MediaControl.Rewind");
        capabilities.add("MediaControl.Play");
        capabilities.add("MediaControl.Pause");
        capabilities.add("MediaControl.Stop");
        capabilities.add("MediaControl.Duration");

        capabilities.add("MediaControl.Seek");
        capabilities.add("MediaControl.Position");
        capabilities.add("MediaControl.PlayState");
        capabilities.add("MediaControl.PlayState.Subscribe");

        setCapabilities(capabilities);
    }

    @Override
    public void connect() {
        // check the requestURL('/playback-info') for device connect state
        getPlayState(new PlayStateListener() {

            @Override
            public void onSuccess(PlayStateStatus playState) {
                // The flag is set before reportConnected so isConnected already returns true while
                // the connection is reported.
                connected = true;
                reportConnected(true);
            }

            @Override
            public void onError(ServiceCommandError error) {
                // A failed read leaves the connected flag as it was.
                reportConnected(false);
            }
        });
    }

    @Override
    public void disconnect() {
        // The pending poll is cancelled first so no new play-state read is scheduled by it once
        // the service is disconnected.
        stopTimer();

        connected = false;

        if (mServiceReachability != null)
            mServiceReachability.stop();

        // The listener hears of the disconnect on the UI thread, with a null error.
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDisconnect(AllScreenRouteService.this, null);
                }
            }
        });
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return this;
    }


    @Override
    public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        // Both level getters return HIGH; any other capability interface is NOT_SUPPORTED.
        if (clazz.equals(MediaPlayer.class)) {
            return getMediaPlayerCapabilityLevel();
        } else if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        }
        return CapabilityPriorityLevel.NOT_SUPPORTED;
    }


    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "_airplay._tcp.local.");
    }

    private void addSubscription(URLServiceSubscription<?> subscription) {
        subscriptions.add(subscription);
    }

    @Override
    public void unsubscribe(URLServiceSubscription<?> subscription) {
        subscriptions.remove(subscription);
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        // No request is sent; the listener only receives a not-supported error.
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void previous(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        // Sent with no headers; polling is cancelled right after sending, without waiting for the
        // device's reply.
        String uri = requestURL("stop", null);
        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(
                this, uri, null, listener);
        command.send();

        stopTimer();
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        Map<String, String> requestData = new HashMap<String, String>();
        // Play and pause share the /rate endpoint and differ only in this value, the same rates
        // getPlayState maps back (1 Playing, 0 Paused).
        requestData.put("value", String.valueOf(1));

        String uri = requestURL("rate", null);
        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(
                this, uri, requestData, listener);
        command.send();
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        Map<String, String> requestData = new HashMap<String, String>();
        requestData.put("value", String.valueOf(0));

        String uri = requestURL("rate", null);
        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(
                this, uri, requestData, listener);
        command.send();
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());

    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());

    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        Map<String, String> requestData = new HashMap<String, String>();
        // Sent unchanged, in the same unit the caller passes; no conversion is done.
        requestData.put("position", String.valueOf(position));

        // The device endpoint for seeking is /scrub.
        String uri = requestURL("scrub", null);
        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(
                this, uri, requestData, listener);
        command.send();
    }

    @Override
    public void getDuration(DurationListener listener) {
        // No request is made; the value is whatever the last poll cached, 0 before the first reply
        // with a duration.
        Util.postSuccess(listener, mediaDuration);
    }

    @Override
    public void getPosition(PositionListener listener) {
        Util.postSuccess(listener, playbackPosition);
    }

    @Override
    public void getPlayState(final PlayStateListener listener) {
        // The same GET serves connect() and every poll, so a poll also refreshes the cached
        // duration, position and subtitle fields.
        String uri = requestURL("playback-info", null);

        ResponseListener<Object> responseListener = new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {

                // The object is the response body string passed on by sendCommand.
                String playState = object.toString();

                // Buffering is the fallback for an empty or "ok" body, a reply without "duration",
                // and any rate other than 0, 1 or 5.
                PlayStateStatus playStatus = PlayStateStatus.Buffering;

                try {

                    // A bare acknowledgement carries no playback data: it is reported as Buffering
                    // and the cached fields are left alone.
                    if (TextUtils.isEmpty(playState) || TextUtils.equals(playState, "ok")) {
                        Util.postSuccess(listener, playStatus);
                        return;
                    }

                    JSONObject response = new JSONObject(playState);

                    // Only a reply with "duration" updates the cache, and it must then also hold
                    // "position" and "rate", otherwise getLong or getInt throws and the catch
                    // below reports it. Example: {"duration":120,"position":30,"rate":1} sets
                    // mediaDuration 120, playbackPosition 30, subtitleTrack -1 and reports
                    // Playing.
                    if (response.has("duration")) {
                        mediaDuration = response.getLong("duration");

                        playbackPosition = response.getLong("position");

                        int rate = response.getInt("rate");

                        if (response.has("subtitle")) {
                            subtitleTrack = response.getInt("subtitle");
                        } else {
                            subtitleTrack = -1;
                        }

                        if (rate == 0) {
                            playStatus = PlayStateStatus.Paused;
                        } else if (rate == 1) {
                            playStatus = PlayStateStatus.Playing;
                        } else if (rate == 5) {
                            playStatus = PlayStateStatus.Finished;
                        }

                    }

                    Util.postSuccess(listener, playStatus);

                } catch (Exception e) {
                    // JSON failures surface as error code 500 carrying the exception message.
                    Util.postError(listener, new ServiceCommandError(500, e.getMessage(), null));
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }
        };

        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(
                this, uri, null, responseListener);
        // With GET, sendCommand attaches no headers.
        command.setHttpMethod("GET");
        command.send();
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(
            PlayStateListener listener) {
        // Updates reach these listeners only while the poll runs, that is after a successful play
        // and before stop or disconnect.
        URLServiceSubscription<PlayStateListener> request = new URLServiceSubscription<PlayStateListener>(
                this, PLAY_STATE, null, null);
        request.addListener(listener);
        addSubscription(request);

        return request;
    }

    @Override
    public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void displayImage(String url, String mimeType, String title,
                             String description, String iconData,
                             LaunchListener listener) {

        // No subtitle and a position of 0 are passed, so no seek follows the launch.
        displayMedia(url, null, mimeType, title, description, 0, iconData, listener);
    }

    @Override
    public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
        String url = null;
        String title = null;
        String description = null;
        String mimeType = null;
        String iconData = null;

        if (mediaInfo != null) {
            url = mediaInfo.getUrl();
            mimeType = mediaInfo.getMimeType();
            title = mediaInfo.getTitle();
            description = mediaInfo.getDescription();

            if (mediaInfo.getImages() != null && mediaInfo.getImages().size() > 0) {
                // Only the first image's URL is used; it becomes the image URL sent to the device.
                iconData = mediaInfo.getImages().get(0).getUrl();
            }
        }

        displayImage(url, mimeType, title, description, iconData, listener);
    }

    @Override
    public void playMedia(String url, String mimeType, String title,
                          String description, String iconData, boolean shouldLoop,
                          LaunchListener listener) {

        displayMedia(url, null, mimeType, title, description, 0, iconData, listener);
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop,
                          LaunchListener listener) {
        String url = null;

        String title = null;
        String description = null;
        String mimeType = null;
        String iconData = null;
        // Stays 0 without a MediaInfo; a value above 0 triggers a seek once the device accepts the
        // play request.
        long position = 0;

        if (mediaInfo != null) {
            url = mediaInfo.getUrl();
            mimeType = mediaInfo.getMimeType();
            title = mediaInfo.getTitle();
            description = mediaInfo.getDescription();
            position = mediaInfo.getPosition();

            if (mediaInfo.getImages() != null && mediaInfo.getImages().size() > 0) {
                iconData = mediaInfo.getImages().get(0).getUrl();
            }
        }

        // Only this overload forwards a subtitle; the string-based overloads always pass null.
        SubtitleInfo subtitleInfo = mediaInfo != null ? mediaInfo.getSubtitleInfo() : null;

        displayMedia(url, subtitleInfo, mimeType, title, description, position, iconData, listener);
    }

    @Override
    public void closeMedia(LaunchSession launchSession,
                           ResponseListener<Object> listener) {
    }


    @Override
    public void sendCommand(final ServiceCommand<?> command) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Commands without parameters, such as stop and playback-info, carry a null
                // payload and send no headers.
                Map<String, String> payload = (Map<String, String>) command.getPayload();

                try {
                    Log.d("", "RESP " + command.getTarget());

                    HttpConnection connection = HttpConnection.newInstance(URI.create(command.getTarget()));

                    // Parameters become headers only on POST; the GET from getPlayState sends
                    // none.
                    if (command.getHttpMethod().equalsIgnoreCase("POST")) {
                        connection.setMethod(HttpConnection.Method.POST);

                        // request parameters are sent as HTTP headers
                        if (payload != null) {
                            for (Map.Entry<String, String> pair : payload.entrySet()) {
                                connection.setHeader(pair.getKey(), pair.getValue());
                            }
                        }
                    }

                    connection.execute();

                    int statusCode = connection.getResponseCode();

                    Log.d("", "RESP " + statusCode);

                    // Both 200 and 201 count as success, and the raw body string is what
                    // getPlayState later parses.
                    if (statusCode == 200 || statusCode == 201) {
                        Util.postSuccess(command.getResponseListener(), connection.getResponseString());
                    } else {
                        // Any other status is turned into an error through
                        // ServiceCommandError.getError.
                        Util.postError(command.getResponseListener(), ServiceCommandError.getError(statusCode));
                    }

                } catch (IOException e) {

                    e.printStackTrace();

                    // Code 0 marks a transport failure, as opposed to an HTTP status from the
                    // device.
                    Util.postError(command.getResponseListener(), new ServiceCommandError(0, e.getMessage(), null));

                }
            }
        });

    }


    private void displayMedia(final String url, SubtitleInfo subtitle, String mimeType, String title,
                              String description, final long position, String iconData, final MediaPlayer.LaunchListener listener) {

        ResponseListener<Object> responseListener = new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {

                // The session is built locally, tied to this service with the Media type; no id
                // comes from the device.
                LaunchSession launchSession = new LaunchSession();
                launchSession.setService(AllScreenRouteService.this);
                launchSession.setSessionType(LaunchSession.LaunchSessionType.Media);

                Util.postSuccess(listener, new MediaPlayer.MediaLaunchObject(launchSession, AllScreenRouteService.this));

                // Polling starts only after the device accepted the play request; startTimer first
                // cancels any earlier poll.
                startTimer();

                // The seek carries a null listener, so its outcome is not reported to the caller.
                if (position > 0) {
                    seek(position, null);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }
        };

        // Without a subtitle URL the header is still sent, with an empty value.
        String subtitleUrl = "";

        if (subtitle != null && subtitle.getUrl() != null) {
            subtitleUrl = subtitle.getUrl();
        }

        // The five keys become headers on the POST to /play.
        Map<String, String> requestData = new HashMap<String, String>();
        requestData.put("mediaTitle", title);
        requestData.put("mediaUrlpath", url);
        requestData.put("mediaMime", mimeType);
        requestData.put("subtitleUrl", subtitleUrl);
        requestData.put("mediaImageUrl", iconData);

        String uri = requestURL("play", null);

        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(
                this, uri, requestData, responseListener);
        command.send();
    }


    @Override
    public void getMediaInfo(MediaInfoListener listener) {
        // Built from the cached subtitleTrack alone, turned to text; every other field is empty
        // and no request is made.
        Util.postSuccess(listener, new MediaInfo("", "", "", String.valueOf(subtitleTrack), Collections.<ImageInfo>emptyList()));
    }

    @Override
    public CapabilityPriorityLevel getMediaPlayerCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {

        // Matched by the "info" target in the poll, which answers each listener through
        // getMediaInfo.
        URLServiceSubscription<MediaInfoListener> request = new URLServiceSubscription<MediaInfoListener>(
                this, "info", null, null);
        request.addListener(listener);
        addSubscription(request);

        return request;
    }


    @Override
    public void toggleSubtitle() {
        // Sent with no listener, so success or failure is not reported.
        String requestURL = requestURL("subtitle", null);

        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(
                this, requestURL, null, null);
        command.send();
    }

    private String requestURL(String action, String format) {

        StringBuilder requestURL = new StringBuilder();
        requestURL.append("http://").append(serviceDescription.getIpAddress()).append(":").append(serviceDescription.getPort()).append("/");

        if (action != null) {
            requestURL.append(action);
        }

        if (format != null) {
            requestURL.append("/").append(format);
        }

        return requestURL.toString();
    }

    private void startTimer() {
        // Cancelling first keeps a single self-rescheduling chain, even when play is called again.
        stopTimer();

        // poll the play state periodically and notify subscribers
        playStateRunnable = new Runnable() {
            @Override
            public void run() {
                getPlayState(new PlayStateListener() {

                    @Override
                    public void onSuccess(PlayStateStatus playState) {

                        if (subscriptions.size() > 0) {
                            for (URLServiceSubscription<?> subscription : subscriptions) {
                                // Targets are compared case-insensitively, so a subscription whose
                                // target matches either name receives that kind of update.
                                if (subscription.getTarget().equalsIgnoreCase(
                                        PLAY_STATE)) {
                                    for (int i = 0; i < subscription.getListeners().size(); i++) {
                                        PlayStateListener playStateListener = (PlayStateListener) subscription
                                                .getListeners().get(i);
                                        Util.postSuccess(playStateListener, playState);
                                    }
                                }

                                if (subscription.getTarget().equalsIgnoreCase(
                                        "info")) {
                                    for (int i = 0; i < subscription.getListeners().size(); i++) {
                                        MediaInfoListener mediaInfoListener = (MediaInfoListener) subscription
                                                .getListeners().get(i);
                                        // Media-info listeners get the cached fields this same
                                        // poll has just refreshed.
                                        getMediaInfo(mediaInfoListener);
                                    }
                                }
                            }
                        }

                        // Rescheduling also happens on error, so a failed read does not end
                        // polling; only stopTimer does.
                        handler.postDelayed(playStateRunnable, KEEP_ALIVE_PERIOD);

                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        handler.postDelayed(playStateRunnable, KEEP_ALIVE_PERIOD);
                    }
                });
            }
        };

        // The first poll waits KEEP_ALIVE_PERIOD instead of running at once.
        handler.postDelayed(playStateRunnable, KEEP_ALIVE_PERIOD);
    }

    private void stopTimer() {

        if (this.playStateRunnable != null) {
            // Removing the pending post and nulling the field together mark that no poll is
            // active.
            handler.removeCallbacks(playStateRunnable);
            playStateRunnable = null;
        }
    }

}
