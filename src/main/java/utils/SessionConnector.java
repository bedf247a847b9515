/*
 * Counts the screens that use media. The first connect registers the route callback and binds a
 * MediaBrowserCompat to the media browser service found in this app's package. When that browser
 * connects, a MediaControllerCompat is built from its session token. Later connects only change
 * the front screen and attach the controller to it. Playback state, metadata and route selection
 * go to whichever screen is current. Each connect must be paired with a disconnect, and the last
 * disconnect unregisters both callbacks and drops the browser, the controller and the screen.
 */
package utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.veltavo.webbrowser.browser.activity.ThemableBrowserActivity;

/**
 * Connects the browser screens to the app's media session (its media browser service) and to the
 * cast routes, and tells the screen in front of playback and route changes.
 */
public class SessionConnector {
    public static final MediaRouteSelector SELECTOR = new MediaRouteSelector.Builder()
            .addControlCategory("com.belbefen.cast.category.ALLSCREEN").build();
    private final Context context;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    private ThemableBrowserActivity activity;
    /**
     * Number of connect calls not yet matched by a disconnect. Setup happens only on the step from
     * 0 to 1, and teardown on the step down to 0.
     */
    private int connections;

    private final MediaControllerCompat.Callback sessionCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Null states are dropped, so a screen only ever receives a real state.
            if (activity != null && state != null) activity.onPlaybackStateChanged(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (activity != null) activity.onMetadataChanged(metadata);
        }
    };

    private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (activity != null) activity.onRouteSelected(route);
        }
    };

    public SessionConnector(Context context) {
        this.context = context;
    }

    /** The screen now in front; the first one connects. */
    public void connect(ThemableBrowserActivity screen) {
        activity = screen;
        // Post-increment: the first call sees 0 and goes on to set up. Later calls only attach,
        // which does nothing until the controller exists.
        if (connections++ > 0) {
            attach();
            return;
        }
        MediaRouter.getInstance(context).addCallback(SELECTOR, routeCallback);
        Intent service = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(service, 0);
        // With no media browser service in the package, routes are still watched but no session is
        // reached.
        if (info == null) return;
        browser = new MediaBrowserCompat(context,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        try {
                            controller = new MediaControllerCompat(context, browser.getSessionToken());
                            controller.registerCallback(sessionCallback);
                            // Attaches here as well because a screen can become current before
                            // this asynchronous connection completes.
                            attach();
                        } catch (RemoteException e) {
                            Log.e("SessionConnector", "Cannot reach the media session", e);
                        }
                    }
                }, null);
        browser.connect();
    }

    /** The screen left the front; the last one disconnects. */
    public void disconnect() {
        if (--connections > 0) return;
        // A disconnect with no matching connect would leave the count at -1, so it is set back to
        // 0.
        connections = 0;
        MediaRouter.getInstance(context).removeCallback(routeCallback);
        if (controller != null) controller.unregisterCallback(sessionCallback);
        if (browser != null) browser.disconnect();
        browser = null;
        controller = null;
        activity = null;
    }

    /** Tells the screen the session's current state again. */
    public void refresh(ThemableBrowserActivity screen) {
        // Only the current screen gets the replay, and nothing is sent before the controller
        // exists.
        if (controller == null || screen != activity) return;
        screen.onMetadataChanged(controller.getMetadata());
        if (controller.getPlaybackState() != null) screen.onPlaybackStateChanged(controller.getPlaybackState());
    }

    private void attach() {
        if (controller == null || activity == null) return;
        // Stores the controller on the activity, where MediaControllerCompat.getMediaController
        // can later fetch it.
        MediaControllerCompat.setMediaController(activity, controller);
        activity.onMediaControllerConnected();
    }
}
