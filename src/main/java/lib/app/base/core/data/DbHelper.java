package lib.app.base.core.data;

import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved IPTV playlists table of IptvProvider: the provider's display keys as columns; saving a
 * playlist link again replaces its row.
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(ContentProvider provider, Context context, String name,
                    SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // MEDIA_URI is UNIQUE under SQLite's default abort rule, so replacing a saved link depends
        // on how the row is inserted.
        db.execSQL("CREATE TABLE iptv (_id INTEGER PRIMARY KEY AUTOINCREMENT, DISPLAY_TITLE TEXT,"
                + " DISPLAY_DESCRIPTION TEXT, ART_URI TEXT, MEDIA_URI TEXT UNIQUE, DISPLAY_SUBTITLE TEXT,"
                + " MEDIA_ID TEXT, DATE_ADDED INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every saved playlist and starts an empty table.
        db.execSQL("DROP TABLE IF EXISTS iptv");
        onCreate(db);
    }
}
