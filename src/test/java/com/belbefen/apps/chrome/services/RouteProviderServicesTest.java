package com.belbefen.apps.chrome.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.VolumeProvider;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteProviderService;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import app.cast.core.common.device.route.RoutePlayback;
import app.cast.core.common.playback.LocalPlayback;

import com.belbefen.apps.chrome.ScreenTestSupport;
import com.belbefen.apps.chrome.LocalPlayerActivity;
import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;
import com.belbefen.apps.chrome.utils.NetworkUtils;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RouteProviderServicesTest {
    /**
     * Every route lookup and absence check filters on this category, so routes of other categories
     * with the same name are ignored.
     */
    private static final MediaRouteSelector ALLSCREEN = new MediaRouteSelector.Builder()
            .addControlCategory("com.belbefen.cast.category.ALLSCREEN").build();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every ServiceController built, in creation order, so stop can destroy them last first;
     * MusicService is added last and so is destroyed first.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    /**
     * Tests register closers here before calling start, so the receivers are closed by stop even
     * when an assertion fails partway.
     */
    private final List<AutoCloseable> receivers = new ArrayList<>();
    private MusicService service;
    /**
     * The callback behind MusicService's media session; tests call onPlay, onPause and the rest on
     * it directly.
     */
    private MediaSessionCompat.Callback session;

    /** Creates the services as Android would, bound as the media router binds them, then MusicService, whose scan they answer. */
    @SafeVarargs
    private final void start(Class<? extends Service>... services) throws Exception {
        // Clearing here means the router MusicService reaches sees only the providers bound in
        // this test.
        resetRouter();
        for (Class<? extends Service> type : services) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            started.add(controller);
            ComponentName name = new ComponentName(app, type);
            // Route providers are bound with MediaRouteProviderService's interface action, which
            // their onBind requires; the UPnP service gets a plain intent naming only its
            // component.
            Intent intent = new Intent(type == AndroidUpnpServiceImpl.class ? null : MediaRouteProviderService.SERVICE_INTERFACE)
                    .setComponent(name);
            IBinder binder = controller.get().onBind(intent);
            // Robolectric hands this binder to any later bindService with an equal intent, whether
            // the call comes from the router or from a provider.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            if (type == AndroidUpnpServiceImpl.class) {
                // The UPnP service knows this run's receivers before a route provider binds to it.
                AndroidUpnpService upnp = (AndroidUpnpService) binder;
                // Discovery runs before any provider binds, and the wait needs a device carrying
                // this run's mark. String.valueOf turns a missing friendly name into "null" so the
                // check does not throw.
                upnp.getControlPoint().search();
                await(() -> upnp.getRegistry().getRemoteDevices().stream()
                        .anyMatch(device -> String.valueOf(device.getDetails().getFriendlyName()).endsWith(StandInReceivers.RUN)));
            }
        }
        // MusicService comes after the providers so that their bindings are registered before it
        // creates its router.
        started.add(Robolectric.buildService(MusicService.class).create());
        service = (MusicService) started.get(started.size() - 1).get();
        session = service.playbackManager.getMediaSessionCallback();
    }

    @After
    public void stop() throws Exception {
        for (AutoCloseable receiver : receivers) {
            receiver.close();
        }
        // Reverse order tears down MusicService before the providers it was bound to, and the
        // providers before the UPnP service.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).destroy();
        }
        // The condition is already true, so this only idles the main looper once to run work
        // posted during teardown.
        await(() -> true);
        resetRouter();
    }

    /** androidx's MediaRouter keeps its router in a static while Robolectric resets the system's. */
    private static void resetRouter() throws Exception {
        Field global = MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        global.set(null, null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 s. Between checks the main looper is advanced 100 ms, so
        // delayed posts such as position polling fire while the receivers answer on their own
        // threads.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The last idle runs whatever the final change posted before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The route in the app's category with that name, once its provider has published it. */
    private MediaRouter.RouteInfo route(String name) throws InterruptedException {
        // A one-element array lets the lambda store its match. When several routes share the name,
        // the last one found wins.
        MediaRouter.RouteInfo[] found = new MediaRouter.RouteInfo[1];
        await(() -> {
            for (MediaRouter.RouteInfo route : service.mediaRouter.getRoutes()) {
                if (route.matchesSelector(ALLSCREEN) && name.equals(route.getName())) {
                    found[0] = route;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits until no route in the app's category has that name. */
    private void awaitGone(String name) throws InterruptedException {
        await(() -> service.mediaRouter.getRoutes().stream().noneMatch(route -> route.matchesSelector(ALLSCREEN) && name.equals(route.getName())));
    }

    private int state() {
        // Read through the session's controller, so it is the state any client of the session
        // would see.
        return service.mSession.getController().getPlaybackState().getState();
    }

    /**
     * Selects the receiver's route and plays an item with a subtitle there through MusicService's
     * controls: the receiver must get the link and report playing, then hear pause, resume, seek
     * and stop; unselecting brings playback back here.
     */
    private void castTo(String name, List<String> told, boolean subtitle) throws Exception {
        route(name + StandInReceivers.RUN).select();
        // Selection completes asynchronously; the playback manager swaps to a RoutePlayback only
        // once the route is connected.
        await(() -> service.playbackManager.getPlayback() instanceof RoutePlayback);
        Bundle item = MusicServiceTest.media("film", 60000);
        // The subtitle link travels in the compilation key; subtitle says whether this receiver is
        // expected to pass it on.
        item.putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, "http://localhost/film.vtt");
        session.onPlayFromMediaId(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), item);
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertTrue(told.toString(), told.contains("play http://localhost/film.mp4"));
        // Compared both ways: a receiver that takes no subtitle must not be told one either.
        assertEquals(subtitle, told.contains("subtitle http://localhost/film.vtt"));

        session.onPause();
        await(() -> state() == PlaybackStateCompat.STATE_PAUSED && told.contains("pause"));
        session.onPlay();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING && told.contains("resume"));
        session.onSeekTo(30000);
        await(() -> told.contains("seek 30000"));
        // Waiting for position 30000 checks that RoutePlayback reads the receiver's new position
        // back, not only that the seek was sent.
        await(() -> service.playbackManager.getPlayback().getCurrentStreamPosition() >= 30000);
        session.onStop();
        await(() -> state() == PlaybackStateCompat.STATE_STOPPED && told.contains("stop"));
    }

    private void unselect() throws Exception {
        // Selecting the default route hands playback back; the wait ends only when a LocalPlayback
        // has replaced the RoutePlayback.
        service.mediaRouter.getDefaultRoute().select();
        await(() -> service.playbackManager.getPlayback() instanceof LocalPlayback);
    }

    @Test
    public void castsToAUpnpRendererWithTheSessionVolume() throws Exception {
        StandInReceivers.Renderer renderer = new StandInReceivers.Renderer();
        UpnpService host = renderer.host();
        // Registered before start so that the renderer is shut down even if start times out.
        receivers.add(host::shutdown);
        start(AndroidUpnpServiceImpl.class, UpnpRouteProviderService.class);
        castTo("Stand-in renderer", renderer.told, false);

        // The session's volume (MusicService.CastVolumeProvider) sets the renderer's, 0-10 to 0-100.
        // Robolectric's sessions don't hand their metadata on to their controllers: do it here.
        shadowOf((MediaController) service.mSession.getController().getMediaController())
                .setMetadata((MediaMetadata) service.playbackManager.musicProvider.getCurrentMusic().getMediaMetadata());
        Object impl = field(service.mSession, "mImpl");
        ((VolumeProvider) field(field(impl, "mSessionFwk"), "mVolumeProvider")).onSetVolumeTo(7);
        // A setting of 7 on the session's scale must reach the renderer as 70.
        await(() -> renderer.told.contains("volume 70"));

        // The full-screen player shows where the renderer is.
        session.onPlay();
        // castTo ended with stop, so playback is started again before the position can move.
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        session.onSeekTo(20000);
        await(() -> service.playbackManager.getPlayback().getCurrentStreamPosition() >= 20000);
        ScreenTestSupport.bind(service);
        // The mini controls open the local player, which hands a cast on to the full-screen player.
        LocalPlayerActivity local = Robolectric.buildActivity(LocalPlayerActivity.class).create().get();
        // Created while casting, the local player must start FullScreenPlayerActivity at once, and
        // that intent is then used to build the player.
        Intent open = shadowOf(local).getNextStartedActivity();
        assertEquals(FullScreenPlayerActivity.class.getName(), open.getComponent().getClassName());
        FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class, open).setup().get();
        await(() -> MediaControllerCompat.getMediaController(player) != null);
        ScreenTestSupport.showSessionMetadata(player);
        // Progress can reach 20000 only if the player's seek bar follows the position reported by
        // the renderer.
        await(() -> player.seekBar.getProgress() >= 20000);
        unselect();

        // a renderer that leaves the network leaves the routes
        host.shutdown();
        // Shutting down the renderer's UPnP host removes it from discovery, and its route must
        // then disappear.
        awaitGone("Stand-in renderer" + StandInReceivers.RUN);
    }

    @Test
    public void castsToARokuThroughItsChannel() throws Exception {
        StandInReceivers.Roku roku = new StandInReceivers.Roku();
        receivers.add(roku::close);
        start(AndroidUpnpServiceImpl.class, UpnpRouteProviderService.class);
        castTo("Stand-in Roku", roku.told, true);
        // The Roku's serve records unlisted paths verbatim, so the first entry is the launch
        // request, sent before play.
        assertEquals("/launch/YOUR_ROKU_CHANNEL_ID", roku.told.get(0));
        unselect();
    }

    @Test
    public void castsToAllScreenAndAirplayReceiversFoundOverMdns() throws Exception {
        StandInReceivers.AllScreen allScreen = new StandInReceivers.AllScreen(NetworkUtils.getIpAddress(app));
        StandInReceivers.Airplay airplay = new StandInReceivers.Airplay(NetworkUtils.getIpAddress(app));
        receivers.add(allScreen::close);
        receivers.add(airplay::close);
        // One provider service publishes both kinds of mDNS receiver, so only it is started.
        start(AirplayRouteProviderService.class);
        castTo("Stand-in TV", allScreen.told, true);
        unselect();
        // The second cast reuses the same MusicService after unselect, so the second route must be
        // able to take playback over.
        castTo("Stand-in AirPlay", airplay.told, false);
        unselect();
    }

    @Test
    public void publishesThisDeviceAndCastDevicesOnTheLocalNetworkAndPlaysOnThem() throws Exception {
        start(LocalRouteProviderService.class, ChromecastRouteProviderService.class);
        // LocalRouteProviderService must publish, in the app's category, a route named like the
        // default route; selecting it keeps LocalPlayback.
        MediaRouter.RouteInfo here = route(service.mediaRouter.getDefaultRoute().getName());
        here.select();
        await(() -> here.isSelected());
        assertTrue(service.playbackManager.getPlayback() instanceof LocalPlayback);

        // The Cast SDK's provider would publish its devices; this one stands in for it.
        IntentFilter cast = new IntentFilter();
        // The category is derived from the app's Cast id; together with remote playback it makes
        // the routes look like ones the Cast SDK publishes.
        cast.addCategory(CastMediaControlIntent.categoryForCast(ChromecastRouteProviderService.appId));
        cast.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        Bundle device = new Bundle();
        // Only "Living room" carries a device bundle under CastDevice's extra, together with a
        // volume range; "Elsewhere" has neither, and the loop below asserts that it is not
        // republished.
        device.putString("address", "localhost");
        Bundle extras = new Bundle();
        extras.putBundle(CastDevice.EXTRA_CAST_DEVICE, device);
        // Records, in order, each select and each control request the app's route forwards to this
        // provider.
        List<String> told = new ArrayList<>();
        MediaRouteProvider castProvider = new MediaRouteProvider(app) {
            @Override
            public RouteController onCreateRouteController(String routeId) {
                return new RouteController() {
                    @Override
                    public void onSelect() {
                        told.add("select " + routeId);
                    }

                    @Override
                    public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
                        // Returns add's result, which is true, so each request counts as handled.
                        return told.add(intent.getAction() + " " + intent.getDataString());
                    }
                };
            }
        };
        castProvider.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("tv", "Living room").addControlFilter(cast)
                        .setVolumeMax(10).setVolume(4).setExtras(extras).build())
                .addRoute(new MediaRouteDescriptor.Builder("far", "Elsewhere").addControlFilter(cast).build())
                .build());
        service.mediaRouter.addProvider(castProvider);
        MediaRouter.RouteInfo livingRoom = route("Living room");
        // The volume of 4 set on the Cast route must be carried over to the app's route.
        assertEquals(4, livingRoom.getVolume());
        for (MediaRouter.RouteInfo route : service.mediaRouter.getRoutes()) {
            assertTrue(!route.matchesSelector(ALLSCREEN) || !"Elsewhere".equals(route.getName()));
        }

        // Playing there goes through the Cast provider's own controller for the route.
        livingRoom.select();
        Bundle item = MusicServiceTest.media("film", 60000);
        session.onPlayFromMediaId(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), item);
        await(() -> told.contains(MediaControlIntent.ACTION_PLAY + " http://localhost/film.mp4"));
        // The route id "tv" must be selected before the play request arrives.
        assertEquals("select tv", told.get(0));

        // a cast device that leaves the network leaves the app's routes
        castProvider.setDescriptor(new MediaRouteProviderDescriptor.Builder().build());
        awaitGone("Living room");
    }

    /** A field of the owner's class or of the nearest superclass that has it. */
    private static Object field(Object owner, String name) throws Exception {
        // Walks from the owner's class up through its superclasses. If no class has the field,
        // type becomes null past Object and getDeclaredField throws NullPointerException.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
    }
}
