/*
 * Hosts the library's ChromecastRouteProvider as a media route provider service: onCreate builds
 * it, onCreateMediaRouteProvider hands it to the framework, and onDestroy releases it.
 */
package com.belbefen.apps.chrome.castv3.route;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderService;

import lib.player.core.base.cast.route.ChromecastRouteProvider;

public class ChromecastRouteProviderService extends MediaRouteProviderService {

    public ChromecastRouteProvider routeProvider;

    @Override
    public MediaRouteProvider onCreateMediaRouteProvider() {
        // The field is only set in onCreate, so before that this returns null.
        return this.routeProvider;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.routeProvider = new ChromecastRouteProvider(this);
    }

    @Override
    public void onDestroy() {
        if (this.routeProvider != null) {
            this.routeProvider.release();
        }
    }
}
