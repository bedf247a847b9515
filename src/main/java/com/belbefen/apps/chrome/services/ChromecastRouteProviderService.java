/*
 * Republishes Cast devices found by the app's MediaRouter as this provider's own routes with
 * adjustable volume. An active discovery request carrying the ALLSCREEN category registers
 * ChromecastRouterCallback for the Cast-app and remote-playback categories. Routes that match that
 * selector and carry a CastDevice on the local network are kept in routes by id. Every accepted or
 * removed route, and every ACTION_CHANGE_VOLUME start command, rebuilds the full descriptor
 * through updateVolume(). stopScan() detaches the callback when the service is destroyed.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteProviderService;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import android.text.TextUtils;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.utils.Logger;

import java.util.Hashtable;

public class ChromecastRouteProviderService extends MediaRouteProviderService {
    final String tag = "ChromecastRouteProviderService";

    private MediaRouter mediaRouter;
    public final static String appId = "YOUR_CAST_APP_ID";
    private static final String castCategory = CastMediaControlIntent.categoryForCast(appId);
    /**
     * Used twice: to register the discovery callback and, in addRoute(), to filter which system
     * routes are republished.
     */
    private static final MediaRouteSelector routeSelector = new MediaRouteSelector.Builder().addControlCategory(castCategory).addControlCategory("android.media.intent.category.REMOTE_PLAYBACK").build();
    private MediaRouter.Callback discoveryCallback;
    /**
     * Kept so onStartCommand() can reach the provider; null until the framework asks for it, in
     * which case volume intents are ignored.
     */
    private ChromecastMediaRouteProvider provider;
    private IntentFilter intentFilter = new IntentFilter();

    @Override
    public void onCreate() {
        super.onCreate();
        // mediaRouter must be set here, before onDiscoveryRequestChanged() or stopScan()
        // dereference it.
        mediaRouter = MediaRouter.getInstance(getApplicationContext());

        intentFilter.addCategory("com.belbefen.cast.category.ALLSCREEN");
        intentFilter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
    }

    @Override
    public void onDestroy() {
        stopScan();
    }

    void stopScan() {
        // discoveryCallback is null if no provider was ever created, so there is nothing to
        // remove.
        if (discoveryCallback != null) {
            mediaRouter.removeCallback(discoveryCallback);
        }
        Logger.debug(tag, "Stopping scan...");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The volume comes from the DEFAULT_DATA extra, defaulting to 5; for example, an extra of
        // 7 republishes every route at 7 out of a maximum of 10.
        if (intent != null && TextUtils.equals(intent.getAction(), "ACTION_CHANGE_VOLUME")&&provider!=null)
        {
            provider.updateVolume(intent.getIntExtra("DEFAULT_DATA", 5));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public MediaRouteProvider onCreateMediaRouteProvider() {
        provider = new ChromecastMediaRouteProvider(this);
        return provider;
    }

    private class ChromecastMediaRouteProvider extends MediaRouteProvider {

        /**
         * Keyed by the system route id, which is also the id published in the descriptor, so
         * onCreateRouteController() finds the route for an id chosen by a client.
         */
        Hashtable<String, MediaRouter.RouteInfo> routes;

        public ChromecastMediaRouteProvider(Context context) {
            super(context);
            routes = new Hashtable<>();
            discoveryCallback = new ChromecastRouterCallback();
        }

        @Override
        @Nullable
        public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
            MediaRouter.RouteInfo route = routes.get(routeId);
            if (route == null) {
                return super.onCreateRouteController(routeId);
            }

            return new ChromecastRouteController(getContext(), route);
        }

        @Override
        public void onDiscoveryRequestChanged(@Nullable MediaRouteDiscoveryRequest request) {
            if (wantsAllScreen(request)) {

                // The active-scan flag makes MediaRouter actively search for matching devices
                // instead of only reporting routes it already knows.
                mediaRouter.addCallback(routeSelector, discoveryCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            }
        }

        boolean wantsAllScreen(MediaRouteDiscoveryRequest request) {
            return request != null && request.isActiveScan() && request.getSelector().hasControlCategory("com.belbefen.cast.category.ALLSCREEN");
        }

        void updateVolume(int vol) {
           // Rebuilt from scratch on each call, with the single vol value applied to every route,
           // so the last caller sets the volume shown for all devices.
           final MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();


            // With routes empty the descriptor has no routes, which withdraws every previously
            // published Cast route.
            for (MediaRouter.RouteInfo route : routes.values()) {
                Bundle subTitle = new Bundle ();
                subTitle.putBoolean("SUBTITLE_AVAILABLE", true);
                builder.addRoute(new MediaRouteDescriptor.Builder(route.getId(), route.getName())
                        .addControlFilter(intentFilter)
                        .setPlaybackStream(AudioManager.STREAM_MUSIC)
                        .setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/" + R.drawable.chromecast))
                        .setDescription(route.getDescription())
                        .setEnabled(true)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                        .setVolumeMax(10)
                        .setVolume(vol)
                        .setExtras(subTitle)
                        .build());
            }

            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    setDescriptor(builder.build());

                }
            });

        }

        class ChromecastRouterCallback extends MediaRouter.Callback {
            void addRoute(MediaRouter router, MediaRouter.RouteInfo route) {
                // getFromBundle yields null for routes whose extras hold no Cast device, and those
                // are skipped.
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                if (route.matchesSelector(routeSelector) && device != null) {
                    // Devices not on the local network are left out of routes and never published.
                    if (device.isOnLocalNetwork()) {
                        routes.put(route.getId(), route);
                        // Republishes all routes using the new route's volume.
                        updateVolume(route.getVolume());
                    }

                }
            }

            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                addRoute(router, route);
            }

            @Override
            public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                // Only routes not already stored are reconsidered, so a route first rejected can
                // be accepted later, while changes to a stored route are not republished.
                if (!routes.containsKey(route.getId())) {
                    addRoute(router, route);
                }
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                // A removed route leaves routes and is no longer published.
                super.onRouteRemoved(router, route);
                // The descriptor is rebuilt only when the route was actually stored, using the
                // removed route's volume for the remaining routes.
                if (routes.remove(route.getId()) != null) {
                    updateVolume(route.getVolume());
                }
            }
        }
    }
}
