/*
 * Drives an AirPlay receiver with plain HTTP requests that go through one shared OkHttp client,
 * each tagged with this controller's session id. Each command becomes a single request through
 * send, whose asynchronous answer reaches the given ResponseListener. Play may chain a second
 * request, a seek, after the first. Status parses the receiver's text reply into the inherited
 * state, position and duration.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;

import androidx.mediarouter.media.MediaItemStatus;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.io.IOException;
import java.util.UUID;

import javax.jmdns.ServiceEvent;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plays on an AirPlay receiver over its HTTP video calls: /play with the link, /rate to pause and
 * resume, /scrub to seek and to read the duration and position (in seconds), /stop.
 */
public class AirplayRouteController extends ReceiverRouteController {
    public static final MediaType PARAMETERS = MediaType.parse("text/parameters");
    /**
     * All AirPlay controllers use this one static client.
     */
    public static final OkHttpClient client = new OkHttpClient();
    public final String url;
    /**
     * A random id made per controller and sent as the X-Apple-Session-ID header of every request,
     * so all of this controller's requests carry the same session.
     */
    public final String session = UUID.randomUUID().toString();

    public AirplayRouteController(Context context, ServiceEvent event, AirplayRouteInfo info) {
        super(context);
        url = info.getUrl();
    }

    @Override
    public void play(MediaInfo media, final ResponseListener<Object> reply) {
        final long start = media.getPosition();
        // The receiver is always told to start at 0. A nonzero start position is applied by a
        // separate seek once /play succeeds, and only that seek answers the request.
        send("/play", "Content-Location: " + media.getUrl() + "\nStart-Position: 0\n",
                start > 0 ? then(played -> seek(start, reply), reply) : reply);
    }

    @Override
    public void pause(ResponseListener<Object> reply) {
        send("/rate?value=0.000000", "", reply);
    }

    @Override
    public void resume(ResponseListener<Object> reply) {
        send("/rate?value=1.000000", "", reply);
    }

    @Override
    public void seek(long position, ResponseListener<Object> reply) {
        // Milliseconds become fractional seconds: 90500 gives /scrub?position=90.5.
        send("/scrub?position=" + position / 1000.0, "", reply);
    }

    @Override
    public void stop(ResponseListener<Object> reply) {
        send("/stop", "", reply);
    }

    /** A receiver that tells a duration plays the item; one that drops it has finished it. */
    @Override
    public void status(final ResponseListener<Object> reply) {
        // A null body makes send issue a GET, where seek's empty body makes it a POST.
        send("/scrub", null, then(answer -> {
            for (String line : answer.toString().split("\n")) {
                // Only lines with exactly one colon count, so "duration: 123.456" becomes 123456
                // ms and a line with a second colon is skipped.
                String[] pair = line.split(":");
                if (pair.length == 2 && pair[0].trim().equals("duration")) {
                    duration = (long) (Double.parseDouble(pair[1].trim()) * 1000);
                } else if (pair.length == 2 && pair[0].trim().equals("position")) {
                    position = (long) (Double.parseDouble(pair[1].trim()) * 1000);
                }
            }
            // Only two transitions happen here: buffering becomes playing once a duration shows
            // up, and playing becomes finished when the duration reads 0. Paused and other states
            // are left alone.
            if (duration > 0 && state == MediaItemStatus.PLAYBACK_STATE_BUFFERING) {
                state = MediaItemStatus.PLAYBACK_STATE_PLAYING;
            } else if (duration == 0 && state == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
                state = MediaItemStatus.PLAYBACK_STATE_FINISHED;
            }
            reply.onSuccess(answer);
        }, reply));
    }

    /** POSTs the body (GETs without one) and answers with the receiver's text. */
    public void send(String path, String body, final ResponseListener<Object> reply) {
        Request.Builder request = new Request.Builder().url(url + path).header("X-Apple-Session-ID", session);
        // Bodies go out with the text/parameters type.
        request = body == null ? request.get() : request.post(RequestBody.create(PARAMETERS, body));
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure has no HTTP status, so its error carries code 0.
                reply.onError(new ServiceCommandError(0, e.getMessage(), null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody answer = response.body()) {
                    if (response.isSuccessful()) {
                        reply.onSuccess(answer == null ? "" : answer.string());
                    } else {
                        // A non-2xx status becomes an error built from its code.
                        reply.onError(ServiceCommandError.getError(response.code()));
                    }
                } catch (RuntimeException e) {
                    reply.onError(new ServiceCommandError(0, e.getMessage(), null));
                }
            }
        });
    }
}
