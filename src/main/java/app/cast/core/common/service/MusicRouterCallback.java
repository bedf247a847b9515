package app.cast.core.common.service;

import android.media.AudioManager;

import androidx.mediarouter.media.MediaRouter;

import app.cast.core.common.device.route.RoutePlayback;
import app.cast.core.common.playback.LocalPlayback;

import com.belbefen.apps.chrome.services.LocalRouteProviderService;
import com.belbefen.apps.chrome.services.MusicService;

/**
 * Moves MusicService's playback to a selected media route, going on with what played, and back
 * to this device, paused, when that route is unselected. This device's own routes (the default
 * one and its copy in the app's category) and Bluetooth routes play locally.
 */
public class MusicRouterCallback extends MediaRouter.Callback {
    public final MusicService service;

    public MusicRouterCallback(MusicService service) {
        this.service = service;
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        // These routes play locally. The current route is skipped so that selecting it again does
        // not rebuild its playback.
        if (route.isDefault() || route.isBluetooth() || isCurrent(route) || isThisDevice(route)) {
            return;
        }
        RoutePlayback playback = new RoutePlayback(route);
        // Set before switching so that isCurrent already sees the new route. true carries on with
        // what was playing.
        service.routePlayback = playback;
        service.playback = playback;
        service.playbackManager.switchToPlayback(playback, true);
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        // Unselecting any route other than the one playing is ignored.
        if (!isCurrent(route)) {
            return;
        }
        service.audioManager.abandonAudioFocus(service.focusListener);
        service.mSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        // Cleared before switching, so that a late unselect of the same route is ignored. false
        // leaves the local playback paused.
        service.routePlayback = null;
        service.playback = new LocalPlayback(service);
        service.playbackManager.switchToPlayback(service.playback, false);
    }

    /** The copy of the default route that LocalRouteProviderService publishes in the app's category. */
    private boolean isThisDevice(MediaRouter.RouteInfo route) {
        // Matches on the publishing provider's class name, so any route from
        // LocalRouteProviderService counts as this device.
        return LocalRouteProviderService.class.getName().equals(route.getProvider().getComponentName().getClassName());
    }

    private boolean isCurrent(MediaRouter.RouteInfo route) {
        // Compares route ids, not RouteInfo objects.
        return service.routePlayback != null && service.routePlayback.getRoute().getId().equals(route.getId());
    }
}
