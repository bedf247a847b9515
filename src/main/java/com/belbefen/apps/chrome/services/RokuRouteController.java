package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.net.Uri;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.AllScreenRokuService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/**
 * Plays on a Roku through {@link AllScreenRokuService}: selecting the route launches the All Screen
 * channel (ECP on port 8060), and the channel tells its state to the service's ReverseServer.
 */
public class RokuRouteController extends ReceiverRouteController implements DeviceService.DeviceServiceListener {
    /**
     * One service per controller, built from the discovered device and never replaced.
     */
    public final AllScreenRokuService service;
    /** A play asked for before the channel was up, with its answer. */
    public Runnable waiting;
    public ResponseListener<Object> waitingReply;

    public RokuRouteController(Context context, DeviceInfo info) {
        super(context);
        // The service calls back to this device at the address the discovery manager's context gives.
        DiscoveryManager.init(context);
        // Only the host of the application URL is kept.
        ServiceDescription description = new ServiceDescription(AllScreenRokuService.ID, info.getId(),
                Uri.parse(info.getApplicationUrl()).getHost());
        description.setFriendlyName(info.getName());
        service = new AllScreenRokuService(description, new ServiceConfig(info.getId()));
        service.setListener(this);
    }

    @Override
    public void onSelect() {
        // Connecting launches the channel; plays asked for before it succeeds wait in waiting.
        service.connect();
    }

    @Override
    public void onRelease() {
        service.disconnect();
    }

    @Override
    public void play(final MediaInfo media, ResponseListener<Object> reply) {
        Runnable play = () -> {
            // The last item's state no longer holds.
            service.playbackState = null;
            if (isImage(media)) {
                service.displayImage(media, AllScreenRouteController.launched(reply));
            } else {
                service.playMedia(media, false, AllScreenRouteController.launched(reply));
            }
        };
        if (service.isConnected()) {
            play.run();
        } else {
            // Only the last play asked for waits; a later one replaces it.
            waiting = play;
            waitingReply = reply;
        }
    }

    @Override
    public void onConnectionSuccess(DeviceService service) {
        // The waiting play runs at most once and is then cleared.
        if (waiting != null) {
            waiting.run();
        }
        waiting = null;
    }

    @Override
    public void onConnectionFailure(DeviceService service, Error error) {
        if (waiting != null) {
            // Only a waiting play hears of the failure, with code 0 and the connection error as
            // cause.
            waitingReply.onError(new ServiceCommandError(0, "The Roku did not start the channel", error));
        }
        waiting = null;
    }

    @Override
    public void onDisconnect(DeviceService service, Error error) {
    }

    @Override
    public void pause(ResponseListener<Object> reply) {
        service.pause(reply);
    }

    @Override
    public void resume(ResponseListener<Object> reply) {
        // The service's play also resumes a paused item.
        service.play(reply);
    }

    @Override
    public void seek(long position, ResponseListener<Object> reply) {
        service.seek(position, reply);
    }

    @Override
    public void stop(ResponseListener<Object> reply) {
        service.stop(reply);
    }

    /** What the channel last told the reverse server. */
    @Override
    public void status(ResponseListener<Object> reply) {
        // No request goes out: the values are what the channel last reported, and the reply
        // succeeds right away.
        state = AllScreenRouteController.state(service.playbackState, state);
        position = service.playbackPosition;
        duration = service.mediaDuration;
        // The answer may be null when a new play has just cleared the last state.
        reply.onSuccess(service.playbackState);
    }
}
