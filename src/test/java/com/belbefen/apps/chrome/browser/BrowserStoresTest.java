/*
 * Exercises the static bookmark and history helpers against the application context that
 * Robolectric provides. Bookmarks are inserted, listed newest first, looked up by URL and deleted.
 * History inserts fold a repeated URL into a single entry that moves to the top.
 */
package com.belbefen.apps.chrome.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserStoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bookmarkIsAddedListedAndDeleted() {
        BrowserBookmarkProvider.insertBookmark(context, new BrowserEntry(0, "http://a.test/", "A"));
        BrowserBookmarkProvider.insertBookmark(context, new BrowserEntry(0, "http://b.test/", "B"));
        List<BrowserEntry> bookmarks = BrowserBookmarkProvider.getAllBookmarks(context);
        assertEquals(2, bookmarks.size());
        // Index 0 holds B, the later insert, so both getAllBookmarks and getBookmarks list the
        // most recent bookmark first.
        assertEquals("B", bookmarks.get(0).getTitle());
        assertEquals("B", BrowserBookmarkProvider.getBookmarks(context).get(0).getTitle());
        assertEquals("A", BrowserBookmarkProvider.getBookmarkByUrl(context, "http://a.test/").getTitle());

        BrowserBookmarkProvider.deleteBookmarkByUrl(context, "http://a.test/");
        assertEquals(1, BrowserBookmarkProvider.getAllBookmarks(context).size());
        // A URL that is not stored does not make getBookmarkByUrl return null; it returns an entry
        // whose url is null, so callers must test getUrl().
        assertNull(BrowserBookmarkProvider.getBookmarkByUrl(context, "http://a.test/").getUrl());
    }

    @Test
    public void visitIsRecordedAndAVisitAgainMovesToTheTop() {
        BrowserHistoryProvider.insertHistory(context, new BrowserEntry(0, "http://a.test/", "A"));
        BrowserHistoryProvider.insertHistory(context, new BrowserEntry(0, "http://b.test/", "B"));
        // This has the same URL as the first insert but a new title: the entry is replaced rather
        // than added, which leaves two rows with the new title on top.
        BrowserHistoryProvider.insertHistory(context, new BrowserEntry(0, "http://a.test/", "A again"));
        List<BrowserEntry> history = BrowserHistoryProvider.getHistory(context);
        assertEquals(2, history.size());
        assertEquals("A again", history.get(0).getTitle());
        // The instance method getHistoryList must agree with the static getHistory on ordering.
        assertEquals("A again", new BrowserHistoryProvider().getHistoryList(context).get(0).getTitle());
    }
}
