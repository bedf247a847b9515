/*
 * Runs insert, query, update and delete against MoviesProvider through the content resolver, and
 * checks that an insert missing a required column is refused. The movie helper puts null into
 * every known column before setting the imdb number and title, so an insert is complete unless a
 * test removes a column. The titles helper joins the title column of a query's rows with
 * semicolons, so order and content are compared as one string.
 */
package com.belbefen.apps.chrome.model;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoviesProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Every column must be present, even if null; removing one, as the refusal test does with
     * runtime, makes the insert throw IllegalArgumentException.
     */
    private static ContentValues movie(String imdb, String title) {
        ContentValues values = new ContentValues();
        for (String column : MoviesProvider.MoviesColumns.getColumnNames()) {
            values.putNull(column);
        }
        values.put(MoviesProvider.MoviesColumns.COLUMN_IMDB_NUMBER, imdb);
        values.put(MoviesProvider.MoviesColumns.COLUMN_TITLE, title);
        return values;
    }

    private String titles(Uri uri) {
        StringBuilder titles = new StringBuilder();
        try (Cursor c = resolver.query(uri, new String[]{"title"}, null, null, null)) {
            while (c.moveToNext()) {
                titles.append(c.getString(0)).append(';');
            }
        }
        return titles.toString();
    }

    @Test
    public void insertQueryUpdateDelete() {
        Uri first = resolver.insert(MoviesProvider.CONTENT_URI, movie("tt1", "Zulu"));
        resolver.insert(MoviesProvider.CONTENT_URI, movie("tt2", "alpha"));
        // alpha sorts before Zulu, so the default order ignores case; a plain binary order would
        // put Zulu first.
        assertEquals("alpha;Zulu;", titles(MoviesProvider.CONTENT_URI));
        // The URI returned by insert addresses that single row, so querying it yields only Zulu.
        assertEquals("Zulu;", titles(first));

        ContentValues rename = new ContentValues();
        rename.put("title", "Bravo");
        // Updating through the row URI changes exactly one row, which the returned count of 1
        // confirms.
        assertEquals(1, resolver.update(first, rename, null, null));
        assertEquals("alpha;Bravo;", titles(MoviesProvider.CONTENT_URI));

        // The same imdb number replaces the row instead of adding one.
        resolver.insert(MoviesProvider.CONTENT_URI, movie("tt2", "Charlie"));
        // Charlie took over alpha's row because both carry tt2, so the count stays at two.
        assertEquals("Bravo;Charlie;", titles(MoviesProvider.CONTENT_URI));

        // Deleting through the row URI removes exactly that row and returns 1.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals("Charlie;", titles(MoviesProvider.CONTENT_URI));
    }

    @Test(expected = IllegalArgumentException.class)
    public void insertWithoutARequiredColumnIsRefused() {
        ContentValues values = movie("tt3", "x");
        // Runtime is left out of the values entirely, not set to null, which is what triggers the
        // refusal.
        values.remove(MoviesProvider.MoviesColumns.COLUMN_RUNTIME);
        resolver.insert(MoviesProvider.CONTENT_URI, values);
    }
}
