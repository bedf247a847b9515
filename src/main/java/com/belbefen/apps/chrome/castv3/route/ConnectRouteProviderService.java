/*
 * Hosts a media route provider as an Android service: onCreate builds a ConnectRouteProvider for
 * this service, the framework asks for it through onCreateMediaRouteProvider, and onDestroy
 * releases it.
 */
package com.belbefen.apps.chrome.castv3.route;

import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderService;

public class ConnectRouteProviderService extends MediaRouteProviderService {
    public ConnectRouteProvider provider;

    @Override
    public MediaRouteProvider onCreateMediaRouteProvider() {
        // Returns whatever onCreate stored, which is null until onCreate has run.
        return provider;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        provider = new ConnectRouteProvider(this);
    }

    @Override
    public void onDestroy() {
        if (provider != null) {
            provider.release();
        }
    }
}
