/*
 * Runs a small HTTP server on port 34597 that turns incoming requests into Controller callbacks.
 * serve hands each request to parseUri, which posts the dispatch to the main thread and answers
 * "ok" at once, whatever the path.
 */
package com.connectsdk.service.roku;

import android.os.Handler;
import android.os.Looper;

import fi.iki.elonen.NanoHTTPD;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReverseServer extends NanoHTTPD {

    public Controller controller;

    public ReverseServer(Controller controller) {
        super(34597);
        this.controller = controller;
    }

    /**
     * Callbacks run later on the main looper, not on the server's request thread; unknown paths
     * are ignored but still get the ok reply.
     */
    private Response parseUri(IHTTPSession session) {
        ( new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (session.getUri().equals("/status")) {
                        controller.reverseStatus(session.getParameters());
                    } else if (session.getUri().equals("/statusPlayback")) {
                        controller.reversePlaybackStatus(session.getParameters());
                    } else if (session.getUri().equals("/exit")) {
                        // /exit reuses the playback callback, adding appstatus "exit" to the
                        // request parameters.
                        Map<String, List<String>> data = session.getParameters();
                        data.put("appstatus", Collections.singletonList("exit"));
                        controller.reversePlaybackStatus(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        return newFixedLengthResponse("ok");
    }

    @Override
    public Response serve(IHTTPSession session) {
       return parseUri(session);
    }

}
