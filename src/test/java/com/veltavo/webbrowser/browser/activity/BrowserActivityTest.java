/*
 * Exercises BrowserActivity under Robolectric against a local HttpServer serving two pages. A
 * plain page drives loading, history, bookmarks, search, tabs, menu screens and reading mode. A
 * page with a video tag drives the media search, whose result is handed to the launcher's player.
 * Before each test, MusicService is started through ScreenTestSupport and the server is bound to a
 * free loopback port. waitFor polls and idles the looper, because the browser loads pages and
 * stores data in background work.
 */
package com.veltavo.webbrowser.browser.activity;

import static com.belbefen.apps.chrome.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.ScreenTestSupport;
import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.browser.BrowserBookmarkProvider;
import com.belbefen.apps.chrome.browser.BrowserHistoryProvider;
import com.sun.net.httpserver.HttpServer;
import com.veltavo.webbrowser.IncognitoActivity;
import com.veltavo.webbrowser.reading.activity.ReadingActivity;
import com.veltavo.webbrowser.settings.activity.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ShadowTransportControls.class)
public class BrowserActivityTest {
    private HttpServer server;
    private String page;

    @Before
    public void serve() throws Exception {
        ScreenTestSupport.startMusicService();
        // Port 0 picks a free port; the port actually bound is read back to build the page's link.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/cats.html", "<html><head><title>Cats</title></head><body><p>Cats sleep a lot.</p></body></html>");
        serve("/video.html", "<html><body><video src=\"media/clip.mp4\"></video></body></html>");
        server.start();
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/cats.html";
    }

    private void serve(String path, String body) {
        // The body is encoded once, and its byte length is sent as the content length.
        byte[] html = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            // Closing the exchange finishes the response.
            exchange.close();
        });
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    /** Lets the browser's background work finish. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries up to 100 times, 20 ms apart, idling the main looper after each sleep, then
        // asserts one last check, about two seconds in all.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void opensSearchesBookmarksRecordsAndOpensItsOtherScreens() throws Exception {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
        waitFor(() -> page.equals(browser.getCurrentUrl()));
        // Opening the view intent gives exactly one tab.
        assertEquals(1, browser.getTabModel().size());
        // on a tab with no history, back first closes a video shown full screen, the search box unfocused
        boolean[] hidden = {false};
        // The callback flips the flag when the custom view is hidden. With the search box
        // unfocusable, back must hide that view first.
        browser.onShowCustomView(new FrameLayout(browser), () -> hidden[0] = true);
        browser.mSearch.setFocusable(false);
        browser.onBackPressed();
        assertTrue(hidden[0]);
        browser.mSearch.setFocusable(true);

        browser.updateHistory("Cats", page);
        // History is written in the background, so the test waits for it before checking the first
        // entry.
        waitFor(() -> !BrowserHistoryProvider.getHistory(RuntimeEnvironment.getApplication()).isEmpty());
        assertEquals(page, BrowserHistoryProvider.getHistory(RuntimeEnvironment.getApplication()).get(0).getUrl());

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_bookmark));
        waitFor(() -> !BrowserBookmarkProvider.getAllBookmarks(RuntimeEnvironment.getApplication()).isEmpty());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmarks));
        // The bookmarks list opens as a local file, and the file's text must contain the
        // bookmarked link.
        waitFor(() -> browser.getCurrentUrl().startsWith("file:"));
        assertTrue(new String(Files.readAllBytes(Paths.get(Uri.parse(browser.getCurrentUrl()).getPath())), StandardCharsets.UTF_8)
                .contains(page));

        browser.searchTheWeb("sleepy cats");
        waitFor(() -> browser.getCurrentUrl().contains("sleepy"));

        int tabs = browser.getTabModel().size();
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_tab));
        // A new tab is counted against the size just before, since searches may already have
        // changed it.
        waitFor(() -> browser.getTabModel().size() == tabs + 1);

        // an unlisted editor action does nothing; the Enter key searches
        browser.mSearch.onEditorAction(EditorInfo.IME_NULL);
        browser.mSearch.setText("purring cats");
        browser.mSearch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> browser.getCurrentUrl().contains("purring"));

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_incognito));
        assertEquals(IncognitoActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(browser).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();

        // Going back to the first tab, the cats page, gives reading mode that page's text.
        browser.tabClicked(0);
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_reading_mode));
        Intent reading = shadowOf(browser).getNextStartedActivity();
        ReadingActivity reader = Robolectric.buildActivity(ReadingActivity.class, reading).setup().get();
        waitFor(() -> reader.mBody.getText().toString().contains("Cats sleep a lot."));
    }

    /** From the launcher: the web browser finds the media on a page, and the launcher screen plays it. */
    @Test
    public void mediaFoundOnAPagePlaysAndAPageWithoutMediaSaysSo() throws Exception {
        ActivityController<MediaBrowserActivity> launcher = Robolectric.buildActivity(MediaBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The launcher's web browser item starts BrowserActivity, and the started intent is used
        // to build it.
        launcher.get().onNavigationItemSelected(launcher.get().navigationView.getMenu().findItem(R.id.webBrowser));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
        browser.searchTheWeb(page);
        waitFor(() -> page.equals(browser.getCurrentUrl()));
        browser.mMediaSearchProgress.getSearchButton().performClick();
        // With no media on the page, a snackbar appears, and its text must be the no-media string.
        waitFor(() -> browser.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView message = browser.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(browser.getString(R.string.no_media_browser), message.getText().toString());

        String videoPage = page.replace("cats.html", "video.html");
        String clip = page.replace("cats.html", "media/clip.mp4");
        // Registers a 60000 ms duration for the clip's link so that Robolectric's media player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(clip)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        browser.searchTheWeb(videoPage);
        waitFor(() -> videoPage.equals(browser.getCurrentUrl()));
        browser.mMediaSearchProgress.getSearchButton().performClick();
        waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
        // The browser's started intent is delivered to the running launcher as a new intent, which
        // must load the clip and play it.
        launcher.newIntent(shadowOf(browser).getNextStartedActivity());
        waitFor(() -> clip.equals(ScreenTestSupport.service.playbackManager.loadedMediaId));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, ScreenTestSupport.service.mSession.getController().getPlaybackState().getState());
    }
}
