/*
 * Controls a UPnP/DLNA renderer by invoking AVTransport and RenderingControl actions on the remote
 * device through the control point of a bound UPnP service. Binding starts in the constructor and
 * finishes asynchronously, so execute queues each action as a Runnable until onServiceConnected
 * runs the queue in order. After that, actions run at once. Commands chain with then: play sets
 * the URI, then plays, then seeks, and status reads the transport state and then the position
 * before it answers.
 */
package com.belbefen.apps.chrome.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.mediarouter.media.MediaItemStatus;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays on a UPnP/DLNA media renderer: AVTransport takes the media and RenderingControl the
 * volume (0 to 10 here, a tenth of the renderer's), through the control point of the app's UPnP
 * service.
 */
public class DefaultRouteController extends ReceiverRouteController implements ServiceConnection {
    public final RemoteDevice device;
    /**
     * Null until the binding connects and again after it drops; execute queues actions while it is
     * null.
     */
    public AndroidUpnpService upnpService;
    /** Actions asked for before the UPnP service was bound. */
    public final List<Runnable> waiting = new ArrayList<>();
    /**
     * The last volume set through this controller, on the 0 to 10 scale; the renderer is never
     * asked for its own.
     */
    public int volume = 5;

    public DefaultRouteController(Context context, RemoteDevice device) {
        super(context);
        this.device = device;
        context.bindService(new Intent(context, AndroidUpnpServiceImpl.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        upnpService = (AndroidUpnpService) binder;
        // Queued actions run in the order they were asked for, then the queue is emptied so none
        // runs twice.
        for (Runnable action : waiting) {
            action.run();
        }
        waiting.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        upnpService = null;
    }

    @Override
    public void onRelease() {
        // Unbinding on release balances the bind made in the constructor.
        context.unbindService(this);
    }

    @Override
    public void play(MediaInfo media, final ResponseListener<Object> reply) {
        String metadata = "";
        try {
            // One DIDL-Lite item with fixed ids, classed image or video by MIME type, describes
            // the link.
            Item item = new Item("0", "-1", media.getTitle(), null, new DIDLObject.Class(isImage(media)
                    ? "object.item.imageItem" : "object.item.videoItem"));
            // The protocol info takes the form http-get:*:<mime>:*, for example
            // http-get:*:video/mp4:*.
            item.addResource(new Res(new ProtocolInfo("http-get:*:" + media.getMimeType() + ":*"), null, media.getUrl()));
            metadata = new DIDLParser().generate(new DIDLContent().addItem(item));
        } catch (Exception e) {
            // the renderer gets the link without its description
        }
        final long start = media.getPosition();
        // Three actions chain: SetAVTransportURI with the link and its metadata, then Play at
        // speed 1, then a Seek only if the request carried a start position. A failure at any step
        // answers the request with that error and ends the chain.
        execute("AVTransport", "SetAVTransportURI", then(set -> execute("AVTransport", "Play",
                start > 0 ? then(played -> seek(start, reply), reply) : reply, "Speed", "1"), reply),
                "CurrentURI", media.getUrl(), "CurrentURIMetaData", metadata);
    }

    @Override
    public void pause(ResponseListener<Object> reply) {
        execute("AVTransport", "Pause", reply);
    }

    @Override
    public void resume(ResponseListener<Object> reply) {
        execute("AVTransport", "Play", reply, "Speed", "1");
    }

    @Override
    public void seek(long position, ResponseListener<Object> reply) {
        // Milliseconds are truncated to whole seconds and sent as an H:MM:SS relative time, so
        // 90500 becomes 90 seconds.
        execute("AVTransport", "Seek", reply, "Unit", "REL_TIME", "Target", ModelUtil.toTimeString(position / 1000));
    }

    @Override
    public void stop(ResponseListener<Object> reply) {
        execute("AVTransport", "Stop", reply);
    }

    /** The transport state and the position in the item; a renderer that stops by itself has finished it. */
    @Override
    public void status(final ResponseListener<Object> reply) {
        execute("AVTransport", "GetTransportInfo", then(transport -> {
            // A missing state reads as an empty string and falls to the default case.
            switch (output(transport, "CurrentTransportState")) {
                case "PLAYING":
                    state = MediaItemStatus.PLAYBACK_STATE_PLAYING;
                    break;
                case "PAUSED_PLAYBACK":
                    state = MediaItemStatus.PLAYBACK_STATE_PAUSED;
                    break;
                case "TRANSITIONING":
                    state = MediaItemStatus.PLAYBACK_STATE_BUFFERING;
                    break;
                default:
                    // Any other transport state, such as STOPPED, means finished only when the
                    // item was playing. Otherwise the state is kept, so a stop before playback
                    // starts is not read as the end.
                    if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
                        state = MediaItemStatus.PLAYBACK_STATE_FINISHED;
                    }
            }
            // Position and duration take a second action, run only after the transport state
            // arrived, and its answer is what the request gets.
            execute("AVTransport", "GetPositionInfo", then(info -> {
                position = seconds(output(info, "RelTime")) * 1000;
                duration = seconds(output(info, "TrackDuration")) * 1000;
                reply.onSuccess(info);
            }, reply));
        }, reply));
    }

    public static String output(Object invocation, String name) {
        Object value = ((ActionInvocation<?>) invocation).getOutput(name).getValue();
        return value == null ? "" : value.toString();
    }

    /** Seconds of an H:MM:SS time; 0 for what isn't one (NOT_IMPLEMENTED). */
    public static long seconds(String time) {
        try {
            // For example 0:01:30 gives 90, which status turns into 90000 ms.
            return ModelUtil.fromTimeString(time);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onSetVolume(int volume) {
        // Clamped to 0..10 before use: 12 becomes 10, which the renderer receives as DesiredVolume
        // 100.
        this.volume = Math.max(0, Math.min(10, volume));
        final int published = this.volume;
        execute("RenderingControl", "SetVolume", new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                // The route provider publishes the new volume.
                context.startService(new Intent(context, UpnpRouteProviderService.class)
                        .setAction("ACTION_CHANGE_VOLUME").putExtra("DEFAULT_DATA", published));
            }

            // On error nothing is published and the clamped value stays in volume.
            @Override
            public void onError(ServiceCommandError error) {
            }
        }, "Channel", "Master", "DesiredVolume", String.valueOf(published * 10));
    }

    @Override
    public void onUpdateVolume(int delta) {
        // Steps from the stored volume, not the renderer's: at 5, a delta of -3 sets 2.
        onSetVolume(volume + delta);
    }

    /** Invokes the action of the renderer's service with InstanceID 0 and the given inputs (name, value, …). */
    public void execute(final String serviceType, final String action, final ResponseListener<Object> reply, final String... input) {
        Runnable call = () -> {
            try {
                // A device without this service leaves service null, so the next lines throw into
                // the catch below, which answers with the action's name and the exception.
                RemoteService service = device.findService(new UDAServiceType(serviceType));
                ActionInvocation<RemoteService> invocation = new ActionInvocation<>(service.getAction(action));
                // Every action here addresses instance 0 of the service.
                invocation.setInput("InstanceID", "0");
                // Inputs are read as name/value pairs, and a trailing name without a value is
                // ignored.
                for (int i = 0; i + 1 < input.length; i += 2) {
                    invocation.setInput(input[i], input[i + 1]);
                }
                upnpService.getControlPoint().execute(new ActionCallback(invocation) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        reply.onSuccess(invocation);
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                        // A failure without a response carries code 0.
                        reply.onError(new ServiceCommandError(response == null ? 0 : response.getStatusCode(), message, invocation));
                    }
                });
            } catch (Exception e) {
                reply.onError(new ServiceCommandError(0, action + ": " + e, null));
            }
        };
        // Before the binding connects the call waits in the queue; after that it runs at once on
        // the caller's thread.
        if (upnpService == null) {
            waiting.add(call);
        } else {
            call.run();
        }
    }
}
