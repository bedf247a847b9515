/*
 * Tests the app's network media-server sources against a UPnP media server that runs inside the
 * test. The server is a ContentDirectory backed by a temporary folder, plus a small HTTP server
 * for that folder's files, and its device is added to a loopback UPnP service. The app's
 * AndroidUpnpServiceImpl is created through Robolectric and handed to the providers when they
 * bind, so they discover the device through it. Discovery is asynchronous, so the tests poll the
 * server lists while idling the main looper until the device appears or goes. They then browse its
 * containers by media id and check titles, MIME types, links, paging and playback. setUp builds
 * the whole setup for each test and tearDown disposes of it.
 */
package com.belbefen.apps.chrome.providers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.PlaybackStateCompat;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.ScreenTestSupport;
import com.belbefen.apps.chrome.activities.providers.UpnpMediaService;
import com.belbefen.apps.chrome.services.StandInReceivers;
import com.belbefen.apps.chrome.ui.fragments.ProviderFragment;
import com.sun.net.httpserver.HttpServer;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Media servers on the network: a UPnP server on this machine, found and browsed as the drawer's servers list does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ShadowTransportControls.class)
public class MediaServersTest {
    /**
     * Media id of the UPnP servers list; DLNA below is the other list the device must show up in.
     */
    private static final String SERVERS = "content://com.belbefen.apps.chrome.providers.upnp";
    private static final String DLNA = "content://com.belbefen.apps.chrome.providers.dlna";
    /**
     * Display name of the test device, the title every server lookup searches for.
     */
    private static final String NAME = "Folder Server" + StandInReceivers.RUN;

    /**
     * Root of the served tree; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Serves the folder's files over HTTP; FolderDirectory reads its port to build each file's
     * link.
     */
    private HttpServer files;
    private UpnpService server;
    /**
     * The media-server device, announced by adding it to server's registry.
     */
    private LocalDevice device;
    /**
     * The app's UPnP service, created in setUp and destroyed in tearDown.
     */
    private ServiceController<AndroidUpnpServiceImpl> upnp;

    /** The ContentDirectory of the server: a folder's subfolders and files, paged, with links to the files. */
    public class FolderDirectory extends AbstractContentDirectoryService {
        /**
         * Object id 0 is the folder's root and any other id is the path of that name below the
         * root, which is how ids are built from relative paths further down.
         */
        @Override
        public BrowseResult browse(String objectId, BrowseFlag flag, String filter, long first, long max, SortCriterion[] order) {
            File root = folder.getRoot();
            // listFiles gives null for a missing folder, so browsing a deleted folder throws here
            // instead of returning a result; the DLNA test expects the app to show such a folder
            // as empty.
            File[] children = (objectId.equals("0") ? root : new File(root, objectId)).listFiles();
            // Sorting by path gives a fixed order, Music before Videos and a.mp3 before b.mp3,
            // which the paging relies on.
            Arrays.sort(children);
            DIDLContent didl = new DIDLContent();
            // Returns children from index first up to first + max or the end: with Music's three
            // files, first 0 and max 2 give a.mp3 and b.mp3, and first 2 with max 2 gives only
            // c.mp3.
            for (int i = (int) first; i < Math.min(children.length, first + max); i++) {
                // The id is the path relative to the root, e.g. Music/a.mp3; it is used both as
                // the object id and as the file's HTTP path.
                String id = root.toPath().relativize(children[i].toPath()).toString();
                if (children[i].isDirectory()) {
                    // A folder becomes a StorageFolder whose child count is its number of entries.
                    didl.addContainer(new StorageFolder(id, objectId, children[i].getName(), null, children[i].list().length, 0L));
                } else {
                    Item item = new Item(id, objectId, children[i].getName(), null, new DIDLObject.Class("object.item"));
                    // The MIME type is guessed from the file name; the tests expect audio/mpeg for
                    // .mp3 and video/mp4 for .mp4.
                    String mime = URLConnection.guessContentTypeFromName(id);
                    item.addResource(new Res(MimeType.valueOf(mime), children[i].length(), "http://127.0.0.1:" + files.getAddress().getPort() + "/" + id));
                    didl.addItem(item);
                }
            }
            try {
                // The total is children.length rather than the page size, so a client can tell
                // whether more pages remain; DIDLParser.generate throws a checked exception, which
                // is wrapped as unchecked.
                return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), children.length);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each file holds its own relative path as its bytes, e.g. Music/a.mp3 contains
        // "Music/a.mp3".
        for (String path : asList("Music/a.mp3", "Music/b.mp3", "Music/c.mp3", "Videos/clip.mp4")) {
            File file = new File(folder.getRoot(), path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), path.getBytes());
        }
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            // The request path picks the file below the root, e.g. /Music/a.mp3; for a missing
            // file readAllBytes throws.
            byte[] body = Files.readAllBytes(new File(folder.getRoot(), exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();

        // Builds the ContentDirectory service description from FolderDirectory's annotations.
        LocalService<FolderDirectory> directory = new AnnotationLocalServiceBinder().read(FolderDirectory.class);
        // FolderDirectory is an inner class that reads this test's folder and files, so its
        // instances are created here, where the enclosing test instance is available.
        directory.setManager(new DefaultServiceManager<FolderDirectory>(directory, null) {
            @Override
            protected FolderDirectory createServiceInstance() {
                return new FolderDirectory();
            }
        });
        server = StandInReceivers.loopback();
        // A random UDN for each test keeps each test's device distinct.
        device = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaServer", 1), new DeviceDetails(NAME), directory);

        // The providers bind the app's UPnP service; Robolectric hands them this instance.
        upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        // The binder from onBind(null) is what any bindService for this intent receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AndroidUpnpServiceImpl.class),
                new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Disposes of things in the reverse of the order setUp created them: the app's service,
        // then the UPnP server, then the file server.
        upnp.destroy();
        server.shutdown();
        files.stop(0);
    }

    /** One page of a media id's children, as MediaItemModel loads it for the list screen. */
    private List<MediaItem> browse(String mediaId, int page, int pageSize) {
        return Browse.page(mediaId, page, pageSize, null, null);
    }


    /** Lists a source again, as a change notification makes the screen do, until the server is or is no longer there. */
    private List<MediaItem> awaitServer(String source, boolean listed) throws InterruptedException {
        // Up to 80 tries 250 ms apart, about 20 seconds, before failing.
        for (int i = 0; i < 80; i++) {
            // Robolectric runs the main looper's queued work only when idled, so this runs before
            // each listing.
            shadowOf(Looper.getMainLooper()).idle();
            List<MediaItem> items = browse(source, 0, 30);
            // Returns as soon as the name's presence matches listed: true waits for the device to
            // appear, false waits for it to go.
            if (Browse.titles(items).contains(NAME) == listed) {
                return items;
            }
            Thread.sleep(250);
        }
        fail(NAME + (listed ? " not found in " : " still in ") + source);
        // Never reached, because fail throws.
        return null;
    }

    /** Waits until UpnpMediaService's saved list has the server, or no longer has it. */
    private void awaitSaved(boolean listed) throws InterruptedException {
        // Polls the DEFAULT_DATA string in the upnp preferences for the name, idling the main
        // looper between reads, within the same 80 × 250 ms bound.
        for (int i = 0; i < 80 && app.getSharedPreferences("upnp", Context.MODE_PRIVATE).getString("DEFAULT_DATA", "").contains(NAME) != listed; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(250);
        }
        // Asserts the final state, so a timeout fails here.
        assertEquals(listed, app.getSharedPreferences("upnp", Context.MODE_PRIVATE).getString("DEFAULT_DATA", "").contains(NAME));
    }

    /** The server comes up on this machine and announces itself. */
    private void startServer() {
        server.getRegistry().addDevice(device);
    }

    private MediaItem openServer() throws InterruptedException {
        startServer();
        List<MediaItem> servers = awaitServer(SERVERS, true);
        // awaitServer has already found the name, so indexOf is not -1 here.
        return servers.get(Browse.titles(servers).indexOf(NAME));
    }

    /** From the launcher: the servers list, opened before the server is up, shows it once found; its folders open and an item plays. */
    @Test
    public void theOpenServersListShowsTheServerOnceFoundAndItsItemsPlay() throws InterruptedException {
        ProviderFragment list = Browse.openFromDrawer(R.id.servers);
        // The list opens empty because the server is not yet up.
        assertTrue(list.items.isEmpty());
        startServer();
        // The open fragment updates its own items as the server is found; the loop checks for up
        // to about 20 seconds, idling the screens between checks.
        for (int i = 0; i < 80 && !Browse.titles(list.items).contains(NAME); i++) {
            Thread.sleep(250);
            ScreenTestSupport.idle();
        }
        list.onItemClicked(list.items.get(Browse.titles(list.items).indexOf(NAME)));
        ScreenTestSupport.idle();
        // Each click replaces the fragment in main_content, so the new screen is read from there.
        ProviderFragment root = (ProviderFragment) list.requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals(asList("Music", "Videos"), Browse.titles(root.items));
        root.onItemClicked(root.items.get(0));
        ScreenTestSupport.idle();
        ProviderFragment music = (ProviderFragment) root.requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Index 1 is b.mp3; registering a 60-second duration for its link lets Robolectric's media
        // player prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, music.items.get(1).getDescription().getMediaUri()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        music.onItemClicked(music.items.get(1));
        ScreenTestSupport.idle();
        // The app's playback service is playing b.mp3, and its foreground notification carries
        // that title.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, ScreenTestSupport.service.playbackManager.getPlayback().getState());
        assertEquals("b.mp3", shadowOf(ScreenTestSupport.service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void openingAServerListsItsRootContainers() throws InterruptedException {
        List<MediaItem> root = browse(openServer().getMediaId(), 0, 30);
        assertEquals(asList("Music", "Videos"), Browse.titles(root));
        assertTrue(root.get(0).isBrowsable());
        // Containers carry the subtitle folder.
        assertEquals("folder", String.valueOf(root.get(0).getDescription().getSubtitle()));
    }

    @Test
    public void aContainerListsItsItemsPageByPage() throws InterruptedException {
        // Music is the first root container.
        String music = browse(openServer().getMediaId(), 0, 30).get(0).getMediaId();
        // Page 0 of size 2 holds the first two files; page 1 of size 2 holds the one left, c.mp3.
        List<MediaItem> first = browse(music, 0, 2);
        assertEquals(asList("a.mp3", "b.mp3"), Browse.titles(first));
        assertTrue(first.get(0).isPlayable());
        // Files carry their MIME type as subtitle and the file server's link as media URI.
        assertEquals("audio/mpeg", String.valueOf(first.get(0).getDescription().getSubtitle()));
        assertEquals("http://127.0.0.1:" + files.getAddress().getPort() + "/Music/a.mp3", String.valueOf(first.get(0).getDescription().getMediaUri()));
        assertEquals(asList("c.mp3"), Browse.titles(browse(music, 1, 2)));
    }

    /** The DLNA source's discovery is the app's one DiscoveryManager, so a single test drives it. */
    @Test
    public void theDlnaSourceBrowsesTheServerAndBothListsDropItWhenItGoesAway() throws InterruptedException {
        // Creates UpnpMediaService and starts it with the AllScreenProviders action and startId 1,
        // before the server comes up.
        Robolectric.buildService(UpnpMediaService.class, new Intent("com.belbefen.apps.chrome.providers.AllScreenProviders")).create().startCommand(0, 1);
        startServer();
        List<MediaItem> servers = awaitServer(DLNA, true);
        List<MediaItem> root = browse(servers.get(Browse.titles(servers).indexOf(NAME)).getMediaId(), 0, 30);
        assertEquals(asList("Music", "Videos"), Browse.titles(root));
        // Videos is the second root container and holds only clip.mp4.
        List<MediaItem> videos = browse(root.get(1).getMediaId(), 0, 30);
        assertEquals(asList("clip.mp4"), Browse.titles(videos));
        assertEquals("video/mp4", String.valueOf(videos.get(0).getDescription().getSubtitle()));
        assertEquals("http://127.0.0.1:" + files.getAddress().getPort() + "/Videos/clip.mp4", String.valueOf(videos.get(0).getDescription().getMediaUri()));
        // a folder gone from the server lists nothing
        new File(folder.getRoot(), "Videos/clip.mp4").delete();
        // The file is deleted first because File.delete removes only empty folders.
        new File(folder.getRoot(), "Videos").delete();
        // The same media id, browsed again, now gives an empty list.
        assertTrue(browse(root.get(1).getMediaId(), 0, 30).isEmpty());

        // While the server is up, both the UPnP list and UpnpMediaService's saved list must name
        // it before shutdown.
        awaitServer(SERVERS, true);
        awaitSaved(true);
        // Shutting down the loopback service removes the device; each list is then polled until
        // the name is gone.
        server.shutdown();
        awaitServer(SERVERS, false);
        awaitServer(DLNA, false);
        awaitSaved(false);
    }
}
