/*
 * Creates and versions the SQLite history table. onCreate builds the table from one CREATE
 * statement, and onUpgrade drops it and calls onCreate, so a version increase empties the stored
 * history.
 */
package lib.player.core.base.data;

import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The playback history table of HistoryProvider. Columns keep the order RecentProvider reads them
 * by index; a title played again replaces its row.
 */
public class HistoryDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The provider argument is not kept; only context, name, factory and version reach
     * SQLiteOpenHelper.
     */
    public HistoryDatabaseHelper(ContentProvider provider, Context context, String name,
                                 SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE ON CONFLICT REPLACE on DISPLAY_TITLE makes an insert with an existing title
        // delete the old row first, so the new row gets a fresh _id unless one is supplied.
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, MEDIA_URI TEXT,"
                + " DISPLAY_TITLE TEXT UNIQUE ON CONFLICT REPLACE, DISPLAY_DESCRIPTION TEXT, ART_URI TEXT,"
                + " DISPLAY_SUBTITLE TEXT, MEDIA_ID TEXT, DATE_ADDED INTEGER, DURATION INTEGER,"
                + " PLAY_POSITION INTEGER, setid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops rather than migrates: every saved row is lost whenever the version number goes up.
        db.execSQL("DROP TABLE IF EXISTS history");
        onCreate(db);
    }
}
