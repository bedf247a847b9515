/*
 * Checks the playback history provider through the application's content resolver. It covers
 * playback records made from media metadata bundles, position lookups by title, and the cap on
 * table size after many inserts. The played helper builds the bundle that recordPlayback reads,
 * carrying the playback position in the DISC_NUMBER metadata key.
 */
package com.belbefen.apps.chrome.model;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The URI is derived from the title, so two calls with the same title describe the same media;
     * the duration is fixed at 60000 ms.
     */
    private static Bundle played(String title, long position) {
        Bundle bundle = new Bundle();
        bundle.putString("android.media.metadata.MEDIA_URI", "http://host/" + title + ".mp4");
        bundle.putString("android.media.metadata.DISPLAY_TITLE", title);
        bundle.putLong("android.media.metadata.DURATION", 60000);
        bundle.putLong("android.media.metadata.DISC_NUMBER", position);
        return bundle;
    }

    @Test
    public void recordedPlaybackIsQueriedBackAndKeepsItsPosition() {
        HistoryProvider.recordPlayback(context, played("clip", 1500));
        // A second record of the same clip at position 0 neither adds a row nor overwrites the
        // stored 1500, as the count and position checks below show.
        HistoryProvider.recordPlayback(context, played("clip", 0));
        try (Cursor c = context.getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Table columns drop the android.media.metadata. prefix that the bundle keys carry.
            assertEquals("http://host/clip.mp4", c.getString(c.getColumnIndex("MEDIA_URI")));
        }
        assertEquals(1500, HistoryProvider.getPlayPosition(context, "clip"));
    }

    @Test
    public void insertsTrimTheTableToTheNewest1000Rows() {
        // There are 1005 inserts with DATE_ADDED from 0 to 1004. Trimming keeps the 1000 newest,
        // so t0 to t4 are gone and t5 is the oldest row left.
        for (int i = 0; i < 1005; i++) {
            ContentValues values = new ContentValues();
            values.put("DISPLAY_TITLE", "t" + i);
            values.put("DATE_ADDED", i);
            context.getContentResolver().insert(HistoryProvider.CONTENT_URI, values);
        }
        try (Cursor c = context.getContentResolver().query(HistoryProvider.CONTENT_URI, new String[]{"DISPLAY_TITLE"}, null, null, "DATE_ADDED ASC")) {
            assertEquals(1000, c.getCount());
            c.moveToFirst();
            assertEquals("t5", c.getString(0));
        }
    }
}
