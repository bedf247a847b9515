/*
 * Checks that the music service follows cast route selection. A provider publishes one route
 * carrying the service's control category. Selecting that route switches the playback manager to
 * the service's own route playback, and selecting the default route switches it back to local
 * playback.
 */
package app.cast.core.common.service;

import static com.belbefen.apps.chrome.services.MusicServiceTest.idle;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import app.cast.core.common.device.route.RoutePlayback;
import app.cast.core.common.playback.LocalPlayback;

import com.belbefen.apps.chrome.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MusicRouterCallbackTest {

    @Test
    public void selectingAReceiverRouteMovesPlaybackThereAndUnselectingBringsItBack() throws Exception {
        // androidx's MediaRouter keeps its global router in a static across tests while
        // Robolectric resets the system router under it: start from a new one.
        Field global = MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        global.set(null, null);
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory("com.belbefen.cast.category.ALLSCREEN");
        // An empty subclass is enough, since the test only needs the descriptor that it publishes.
        MediaRouteProvider provider = new MediaRouteProvider(service) {
        };
        // The route's control filter carries the same category as the service's selector, so a
        // callback registered for that category sees this route.
        provider.setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(
                new MediaRouteDescriptor.Builder("tv", "TV").addControlFilter(filter).build()).build());
        service.mediaRouter.addProvider(provider);
        // Router changes are delivered on the main looper, so the looper is run before the routes
        // are looked up.
        idle();
        for (MediaRouter.RouteInfo route : service.mediaRouter.getRoutes()) {
            // The route is found by the name set in its descriptor.
            if ("TV".equals(route.getName())) {
                route.select();
            }
        }
        idle();
        assertTrue(service.playbackManager.getPlayback() instanceof RoutePlayback);
        // Being some route playback is not enough: it must be the very instance the service holds.
        assertSame(service.routePlayback, service.playbackManager.getPlayback());

        // Selecting the default route is what unselects the receiver route.
        service.mediaRouter.getDefaultRoute().select();
        idle();
        assertTrue(service.playbackManager.getPlayback() instanceof LocalPlayback);
    }
}
