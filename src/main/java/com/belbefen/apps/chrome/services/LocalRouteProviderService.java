/*
 * Publishes one route that mirrors the app's default MediaRouter route: same id, name and
 * description, with the ALLSCREEN control filter, a TV icon, variable volume set to 100 of 100 and
 * SUBTITLE_AVAILABLE false. The descriptor is built once, when the provider is constructed. routes
 * starts empty and nothing here fills it, so onCreateRouteController() always defers to the base
 * implementation.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteProviderService;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.utils.Logger;

import java.util.Hashtable;

import javax.jmdns.ServiceEvent;

public class LocalRouteProviderService extends MediaRouteProviderService {
    private static final String remotePlaybackCategory = "android.media.intent.category.REMOTE_PLAYBACK";
    final String tag = "LocalRouteProviderService";
    private static final MediaRouteSelector routeSelector = new MediaRouteSelector.Builder().addControlCategory(remotePlaybackCategory).build();
    private Hashtable routes;
    private IntentFilter intentFilter;

    public LocalRouteProviderService() {
        // The filter is created here, but its ALLSCREEN category is only added in onCreate().
        intentFilter = new IntentFilter();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        intentFilter.addCategory("com.belbefen.cast.category.ALLSCREEN");
    }

    @Override
    public MediaRouteProvider onCreateMediaRouteProvider() {
        return new LocalMediaRouteProvider(this);
    }

    public class LocalMediaRouteProvider extends MediaRouteProvider {

        /**
         * Creates a media route provider.
         *
         * @param context The context of the application
         */
        public LocalMediaRouteProvider(Context context) {
            super(context);

            routes = new Hashtable();

            Logger.debug(tag, "startscan");

            // Publishing happens only at construction, so later changes to the default route are
            // not reflected.
            publishDescriptor();
        }

        public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
            ServiceEvent event = (ServiceEvent) routes.get(routeId);
            // Ids not in routes go to the base implementation.
            if (event == null) {
                return super.onCreateRouteController(routeId);
            }

            return null;
        }


        void publishDescriptor() {
            final MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();

            try {
                Bundle subTitle = new Bundle();
                // The published route reuses the default route's id, so a client selecting this
                // route uses that same id.
                MediaRouter.RouteInfo defaultRoute = MediaRouter.getInstance(getContext()).getDefaultRoute();

                subTitle.putBoolean("SUBTITLE_AVAILABLE", false);
                // Volume is reported as 100 with a maximum of 100, and SUBTITLE_AVAILABLE is
                // false, unlike All Screen routes.
                MediaRouteDescriptor.Builder routeBuilder = new MediaRouteDescriptor.Builder(defaultRoute.getId(), defaultRoute.getName())
                        .addControlFilter(intentFilter)
                        .setPlaybackStream(AudioManager.STREAM_MUSIC)
                        .setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/" + R.drawable.ic_tv_white_36dp))
                        .setDescription(defaultRoute.getDescription())
                        .setEnabled(true)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                        .setVolumeMax(100)
                        .setVolume(100)
                        .setExtras(subTitle);
                builder.addRoute(routeBuilder.build());

            } catch (Exception e) {
                // Any exception while building the route is rethrown as an Error carrying only the
                // message, which handlers catching Exception do not intercept.
                throw new Error("wtf");
            }

            // As in the other providers, the built descriptor is applied on the provider's handler
            // thread.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    setDescriptor(builder.build());
                    Logger.debug(tag, "descriptor set ");
                }
            });
        }
    }
}
