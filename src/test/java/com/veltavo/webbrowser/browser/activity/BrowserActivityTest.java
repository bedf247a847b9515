package com.veltavo.webbrowser.browser.activity;

import static com.belbefen.apps.chrome.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.ScreenTestSupport;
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
import org.robolectric.fakes.RoboMenuItem;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private HttpServer server;
    private String page;

    @Before
    public void serve() throws Exception {
        ScreenTestSupport.startMusicService();
        byte[] html = "<html><head><title>Cats</title></head><body><p>Cats sleep a lot.</p></body></html>"
                .getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cats.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        server.start();
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/cats.html";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Lets the browser's background work finish. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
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
        assertEquals(1, browser.getTabModel().size());

        browser.updateHistory("Cats", page);
        waitFor(() -> !BrowserHistoryProvider.getHistory(RuntimeEnvironment.getApplication()).isEmpty());
        assertEquals(page, BrowserHistoryProvider.getHistory(RuntimeEnvironment.getApplication()).get(0).getUrl());

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_bookmark));
        waitFor(() -> !BrowserBookmarkProvider.getAllBookmarks(RuntimeEnvironment.getApplication()).isEmpty());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmarks));
        waitFor(() -> browser.getCurrentUrl().startsWith("file:"));
        assertTrue(new String(Files.readAllBytes(Paths.get(Uri.parse(browser.getCurrentUrl()).getPath())), StandardCharsets.UTF_8)
                .contains(page));

        browser.searchTheWeb("sleepy cats");
        waitFor(() -> browser.getCurrentUrl().contains("sleepy"));

        int tabs = browser.getTabModel().size();
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_tab));
        waitFor(() -> browser.getTabModel().size() == tabs + 1);

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_incognito));
        assertEquals(IncognitoActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(browser).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();

        browser.tabClicked(0);
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_reading_mode));
        Intent reading = shadowOf(browser).getNextStartedActivity();
        ReadingActivity reader = Robolectric.buildActivity(ReadingActivity.class, reading).setup().get();
        waitFor(() -> reader.mBody.getText().toString().contains("Cats sleep a lot."));
    }
}
