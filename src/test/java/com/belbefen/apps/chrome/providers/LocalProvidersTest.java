/*
 * Tests the app's local browse sources end to end through content providers. It fills a content
 * provider registered as the media store, files on external storage, the history table, saved
 * playlists and an M3U playlist served over HTTP. It then pages each source by media id and checks
 * titles, order, search, sort and item flags. Children are reached by browsing a listed item's own
 * media id. The media-store tests all start by calling mediaStore, whose dates and names are what
 * the expected orders are traced from.
 */
package com.belbefen.apps.chrome.providers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;

import com.belbefen.apps.chrome.model.HistoryProvider;
import com.belbefen.apps.chrome.paging.MediaItemModel;
import com.belbefen.apps.chrome.providers.local.SavedPlaylistMediaProvider;
import com.belbefen.apps.chrome.providers.local.SavedPlaylistProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import lib.app.base.core.data.ChannelUri;

/** The device's media sources, listed through their registered providers as the screens page them. */
@RunWith(RobolectricTestRunner.class)
public class LocalProvidersTest {
    /**
     * Prefix of the local sources' media ids; a source id is this prefix followed by a name such
     * as imageVideo or recent.
     */
    private static final String LOCAL = "content://com.belbefen.apps.chrome.providers.local.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        // Registers FakeMediaStore under the media authority before each test, so the MediaStore
        // content URIs used by mediaStore and by the providers resolve to it.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    /** One page of a media id's children, as MediaItemModel loads it for a screen. */
    private List<MediaItem> browse(String mediaId, String search, String sort) {
        // Always the first page of 30, which holds every row these tests insert, so no expected
        // title falls on a later page.
        return Browse.page(mediaId, 0, 30, search, sort);
    }


    /**
     * Looks an item up by its displayed title; with duplicate titles the first match wins, and a
     * missing title gives index -1, so get throws and the test fails there.
     */
    private static MediaItem item(List<MediaItem> items, String title) {
        return items.get(Browse.titles(items).indexOf(title));
    }

    /**
     * Inserts one row built from alternating column and value arguments, so pairs must have even
     * length; each value is stored as its string form, e.g. put(uri, "DATE_ADDED", 1) stores "1".
     * Returns the URI the provider gives for the new row.
     */
    private Uri put(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return resolver.insert(uri, values);
    }

    private void mediaStore() {
        Uri files = MediaStore.Files.getContentUri("external");
        // Each row is title, media_type, bucket_id and bucket name; type 1 (image) is stored as
        // image/jpeg and anything else, here clip with 3 (video), as video/mp4.
        String[][] pictures = {{"beach", "1", "1", "Holiday"}, {"cat", "1", "2", "Pets"}, {"clip", "3", "1", "Holiday"}, {"sunset", "1", "1", "Holiday"}};
        for (int i = 0; i < pictures.length; i++) {
            // date_added is i + 1, so beach=1, cat=2, clip=3, sunset=4, and newest first gives
            // sunset, clip, cat, beach.
            put(files, "title", pictures[i][0], "media_type", pictures[i][1], "bucket_id", pictures[i][2], "bucket_display_name",
                    pictures[i][3], "_data", "/pictures/" + pictures[i][0], "mime_type", pictures[i][1].equals("1") ? "image/jpeg" : "video/mp4", "date_added", i + 1);
        }
        // Each row is title, album, album_id, artist, artist_id and is_music; Ring has is_music 0,
        // which allAudio leaves out while the album and artist lists still include its Tones and
        // Sys.
        String[][] songs = {{"Blue", "Sky", "10", "Ann", "7", "1"}, {"Red", "Fire", "11", "Ben", "8", "1"}, {"Ring", "Tones", "12", "Sys", "9", "0"}};
        long red = 0;
        for (int i = 0; i < songs.length; i++) {
            // date_added is 9 - i, so Blue=9, Red=8, Ring=7; red takes the id of each inserted
            // song, and the playlist is written right after Red, so it holds Red's id.
            red = ContentUris.parseId(put(files, "title", songs[i][0], "media_type", 2, "album", songs[i][1], "album_id", songs[i][2], "artist", songs[i][3],
                    "artist_id", songs[i][4], "is_music", songs[i][5], "_data", "/music/" + songs[i][0] + ".mp3", "mime_type", "audio/mpeg", "date_added", 9 - i));
            if (i == 1) {
                // The playlist row is given _id 1 so the members URI below can name it; its only
                // member is Red.
                put(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", 1, "name", "Mix");
                put(MediaStore.Audio.Playlists.Members.getContentUri("external", 1), "playlist_id", 1, "audio_id", red);
            }
        }
    }

    @Test
    public void galleryListsImagesAndVideosAndOneAlbumsItems() {
        mediaStore();
        // Images and videos of every bucket together, newest date_added first.
        assertEquals(asList("sunset", "clip", "cat", "beach"), Browse.titles(browse(LOCAL + "imageVideo", null, null)));
        MediaItem holiday = item(browse(LOCAL + "imageVideoAlbum", null, null), "Holiday");
        assertTrue(holiday.isBrowsable());
        // a search within an album keeps to that album
        assertEquals(asList("beach"), Browse.titles(browse(holiday.getMediaId(), "a", null)));
        List<MediaItem> items = browse(holiday.getMediaId(), null, null);
        // Holiday is bucket 1: sunset, clip and beach, newest first; cat, in bucket 2, is absent.
        assertEquals(asList("sunset", "clip", "beach"), Browse.titles(items));
        assertTrue(items.get(0).isPlayable());
        // The icon is the item's _data path as a file URI.
        assertEquals("file:///pictures/sunset", String.valueOf(items.get(0).getDescription().getIconUri()));

        // a screen's model serves each page by its page size, whichever page it loaded first
        MediaItemModel model = new MediaItemModel(app);
        Bundle args = new Bundle();
        // Page 1 of size 2 over four items is the third and fourth, cat and beach; page 0 asked
        // afterwards from the same model still gives sunset and clip.
        args.putInt(MediaBrowserCompat.EXTRA_PAGE, 1);
        args.putInt(MediaBrowserCompat.EXTRA_PAGE_SIZE, 2);
        assertEquals(asList("cat", "beach"), Browse.titles(model.browse(LOCAL + "imageVideo", args).getValue()));
        args.putInt(MediaBrowserCompat.EXTRA_PAGE, 0);
        assertEquals(asList("sunset", "clip"), Browse.titles(model.browse(LOCAL + "imageVideo", args).getValue()));
    }

    @Test
    public void audioListsSongsAlbumsArtistsPlaylistsAndOneAlbumsSongs() {
        mediaStore();
        // Ring is missing because its is_music is 0; Blue (date 9) comes before Red (date 8).
        assertEquals(asList("Blue", "Red"), Browse.titles(browse(LOCAL + "allAudio", null, null)));
        List<MediaItem> albums = browse(LOCAL + "audioAlbum", null, null);
        // One entry per album across all three songs, in the order Fire, Sky, Tones.
        assertEquals(asList("Fire", "Sky", "Tones"), Browse.titles(albums));
        assertEquals(asList("Blue"), Browse.titles(browse(item(albums, "Sky").getMediaId(), null, null)));
        assertEquals(asList("Ann", "Ben", "Sys"), Browse.titles(browse(LOCAL + "audioArtist", null, null)));
        List<MediaItem> playlists = browse(LOCAL + "audioPlaylist", null, null);
        assertEquals(asList("Mix"), Browse.titles(playlists));
        // The Mix playlist's own media id browses to its one member, Red.
        assertEquals(asList("Red"), Browse.titles(browse(playlists.get(0).getMediaId(), null, null)));
    }

    @Test
    public void sortAndSearchFollowTheSortOrderAndTheFirstSelectionArg() {
        mediaStore();
        // Name descending puts Red before Blue; date ascending gives the same order because Red's
        // date_added is 8 and Blue's is 9.
        assertEquals(asList("Red", "Blue"), Browse.titles(browse(LOCAL + "allAudio", null, "SORT_NAME,SORT_DESCENDING")));
        assertEquals(asList("Red", "Blue"), Browse.titles(browse(LOCAL + "allAudio", null, "SORT_DATE_ADDED,SORT_ASCENDING")));
        // The search text is matched inside titles: lu occurs only in Blue.
        assertEquals(asList("Blue"), Browse.titles(browse(LOCAL + "allAudio", "lu", null)));
        List<MediaItem> albums = browse(LOCAL + "imageProvider", null, "SORT_NAME,SORT_DESCENDING");
        // imageProvider lists picture buckets by name, here descending: Pets, then Holiday.
        assertEquals(asList("Pets", "Holiday"), Browse.titles(albums));
        // Holiday's images only, without the clip video: sunset (date 4), then beach (date 1); by
        // name ascending the order turns around.
        assertEquals(asList("sunset", "beach"), Browse.titles(browse(item(albums, "Holiday").getMediaId(), null, "SORT_DATE_ADDED,SORT_DESCENDING")));
        assertEquals(asList("beach", "sunset"), Browse.titles(browse(item(albums, "Holiday").getMediaId(), null, "SORT_NAME,SORT_ASCENDING")));
        // a search applies to its own query only
        assertEquals(asList("cat"), Browse.titles(browse(LOCAL + "imageVideo", "ca", null)));
        // The unfiltered listing right after the ca search, which matched only cat, still returns
        // all four rows.
        assertEquals(4, browse(LOCAL + "imageVideo", null, null).size());
    }

    @Test
    public void explorerListsAFoldersSubfoldersAndMediaFiles() throws Exception {
        // The explorer reads real files under Robolectric's external storage directory: two
        // folders (one hidden), two media files, a text file and a hidden mp3.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        new File(music, "Live").mkdirs();
        new File(music, ".thumbs").mkdirs();
        for (String name : new String[]{"a.mp3", "b.mp4", "notes.txt", ".c.mp3"}) {
            new File(music, name).createNewFile();
        }
        MediaItem folder = item(browse(LOCAL + "filesExplorer", null, null), "Music");
        assertTrue(folder.isBrowsable());
        List<MediaItem> items = browse(folder.getMediaId(), null, null);
        // Folders come first, then files, each in name order with hidden entries included;
        // notes.txt is left out.
        assertEquals(asList(".thumbs", "Live", ".c.mp3", "a.mp3", "b.mp4"), Browse.titles(items));
        // Index 1 is the Live folder and index 3 is the file a.mp3.
        assertTrue(items.get(1).isBrowsable() && items.get(3).isPlayable());
        // a search keeps folders and the files ending with it, hidden ones left out
        assertEquals(asList("Live", "a.mp3"), Browse.titles(browse(folder.getMediaId(), "mp3", null)));
    }

    @Test
    public void recentListsTheHistoryNewestFirst() {
        for (int i = 1; i <= 3; i++) {
            // Titles come from (4 - i) % 3 with date i: t0 at date 1, t2 at date 2, t1 at date 3.
            put(HistoryProvider.CONTENT_URI, "DISPLAY_TITLE", "t" + (4 - i) % 3, "MEDIA_URI", "http://host/" + i + ".mp4", "DATE_ADDED", i);
        }
        List<MediaItem> items = browse(LOCAL + "recent", null, null);
        // Newest DATE_ADDED first gives t1, t2, t0.
        assertEquals(asList("t1", "t2", "t0"), Browse.titles(items));
        assertTrue(items.get(0).isPlayable());
        assertEquals(asList("t0", "t1", "t2"), Browse.titles(browse(LOCAL + "recent", null, "SORT_NAME,SORT_ASCENDING")));
        // The search 2 matches only t2.
        assertEquals(asList("t2"), Browse.titles(browse(LOCAL + "recent", "2", null)));
    }

    @Test
    public void savedPlaylistsListPlaylistsAndOnePlaylistsItems() {
        // The playlist's row id, parsed from the returned URI, ties each member row to it.
        Uri road = put(SavedPlaylistProvider.CONTENT_URI, "PLAYLIST_TITLE", "Road", "DATE_ADDED", 1);
        for (String title : new String[]{"zeta", "alpha"}) {
            put(SavedPlaylistMediaProvider.CONTENT_URI, "PLAYLIST_ID", ContentUris.parseId(road), "DISPLAY_TITLE", title, "MEDIA_URI", "http://host/" + title);
        }
        List<MediaItem> playlists = browse(LOCAL + "playlist", null, null);
        assertEquals(asList("Road"), Browse.titles(playlists));
        // The playlist's description counts its members: two rows give 2 items.
        assertEquals("2 items", String.valueOf(playlists.get(0).getDescription().getDescription()));
        // The members come back as alpha then zeta, the reverse of their insertion order.
        assertEquals(asList("alpha", "zeta"), Browse.titles(browse(playlists.get(0).getMediaId(), null, null)));
    }

    @Test
    public void iptvSavesAPlaylistListsItsGroupsAndChannelsAndDeletesIt() throws Exception {
        // Three channels in two groups; the Broken entry has a non-numeric duration and no URL
        // line, and the assertions below expect it in no group.
        byte[] m3u = ("#EXTM3U\n#EXTINF:-1 tvg-id=\"n2\" group-title=\"News\",News Two\nhttp://tv/n2.m3u8\n#EXTINF:oops,Broken\n"
                + "#EXTINF:-1 tvg-id=\"s1\" tvg-logo=\"http://tv/s1.png\" group-title=\"Sports\",Sports One\nhttp://tv/s1.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"n1\" group-title=\"News\",News One\nhttp://tv/n1.m3u8\n").getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back below to build the link.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            // The saved playlist's media id is IptvProvider's content URI with the link appended
            // as a path.
            String id = ChannelUri.parse(IptvProvider.contentUri).newBuilder().appendPath(link).build();
            Bundle playlist = new Bundle();
            playlist.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "My TV");
            playlist.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id);
            playlist.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, id);
            IptvProvider.insertBundle(app, playlist);
            List<MediaItem> saved = browse(IptvProvider.contentUri, null, null);
            assertEquals(asList("My TV"), Browse.titles(saved));
            // The source's provider bundle is fetched through ContentResolver.call; the test
            // expects CONTEXT_MENU_SHOW to be true for it.
            assertTrue(resolver.call(IptvProvider.CONTENT_URI, "getProviderBundle", null, new Bundle()).getBoolean("CONTEXT_MENU_SHOW"));

            List<MediaItem> groups = browse(saved.get(0).getMediaId(), null, null);
            // Groups come from group-title, one entry per name: News, then Sports.
            assertEquals(asList("News", "Sports"), Browse.titles(groups));
            List<MediaItem> news = browse(groups.get(0).getMediaId(), null, null);
            // Within a group, channels keep their file order: News Two comes before News One.
            assertEquals(asList("News Two", "News One"), Browse.titles(news));
            assertEquals("http://tv/n2.m3u8", String.valueOf(news.get(0).getDescription().getMediaUri()));
            List<MediaItem> sports = browse(groups.get(1).getMediaId(), null, null);
            assertEquals(asList("Sports One"), Browse.titles(sports));
            // tvg-logo becomes the channel's icon URI.
            assertEquals("http://tv/s1.png", String.valueOf(sports.get(0).getDescription().getIconUri()));

            // Deleting by MEDIA_ID removes exactly the one saved row, after which the saved list
            // is empty.
            assertEquals(1, resolver.delete(IptvProvider.CONTENT_URI, "MEDIA_ID=?", new String[]{id}));
            assertTrue(browse(IptvProvider.contentUri, null, null).isEmpty());
        } finally {
            // Runs even when an assertion fails, so the port is released.
            server.stop(0);
        }
    }
}
