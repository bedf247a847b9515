package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.Intent;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

/**
 * Plays on a Cast device through the route its own provider (the Cast SDK's) publishes: requests,
 * selection and volume go to that provider's controller for the route, and a volume change is
 * published on the All Screen route too.
 */
public class ChromecastRouteController extends MediaRouteProvider.RouteController {
    public final Context context;
    public final MediaRouter.RouteInfo route;
    public MediaRouteProvider.RouteController controller;

    public ChromecastRouteController(Context context, MediaRouter.RouteInfo route) {
        this.context = context;
        this.route = route;
        MediaRouteProvider provider = route.getProviderInstance();
        // The router names the route by its provider and the provider's own route id.
        for (MediaRouteDescriptor descriptor : provider.getDescriptor().getRoutes()) {
            // With no match the controller stays null; with several, the last match is used.
            if (route.getId().endsWith(":" + descriptor.getId())) {
                controller = provider.onCreateRouteController(descriptor.getId());
            }
        }
    }

    @Override
    public void onSelect() {
        controller.onSelect();
    }

    @Override
    public void onUnselect(int reason) {
        controller.onUnselect(reason);
    }

    @Override
    public void onRelease() {
        controller.onRelease();
    }

    @Override
    public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
        return controller.onControlRequest(intent, callback);
    }

    @Override
    public void onSetVolume(int volume) {
        controller.onSetVolume(volume);
        publishVolume(volume);
    }

    @Override
    public void onUpdateVolume(int delta) {
        controller.onUpdateVolume(delta);
        // Publishes the route's volume before the change plus delta: 7 and +1 gives 8.
        publishVolume(route.getVolume() + delta);
    }

    public void publishVolume(int volume) {
        // Clamped to 0..10 before it is published: 12 is sent as 10 and -1 as 0.
        context.startService(new Intent(context, ChromecastRouteProviderService.class)
                .setAction("ACTION_CHANGE_VOLUME").putExtra("DEFAULT_DATA", Math.max(0, Math.min(10, volume))));
    }
}
