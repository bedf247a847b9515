/*
 * Hosts the library's UpnpRouteProvider as a media route provider service: onCreate builds it,
 * onCreateMediaRouteProvider hands it to the framework, and onDestroy releases it.
 */
package com.belbefen.apps.chrome.castv3.route;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderService;

import lib.player.core.base.cast.route.UpnpRouteProvider;

public class UpnpRouteProviderService extends MediaRouteProviderService {

    public UpnpRouteProvider routeProvider;

    @Override
    public MediaRouteProvider onCreateMediaRouteProvider() {
        // The field is only set in onCreate, so before that this returns null.
        return this.routeProvider;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.routeProvider = new UpnpRouteProvider(this);
    }

    @Override
    public void onDestroy() {
        if (this.routeProvider != null) {
            this.routeProvider.release();
        }
    }
}
