package app.data.local.database.sqlite.helpers;

import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The items of the saved playlists, kept by SavedPlaylistMediaProvider. Columns keep the order
 * SavedPlaylistProvider reads them by index; an item added to a playlist again replaces its row.
 */
public class MediaDbHelper extends SQLiteOpenHelper {

    public MediaDbHelper(ContentProvider provider, Context context, String name,
                         SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique pair lets the same media sit in several playlists, but only once in each.
        // AUTOINCREMENT keeps deleted _id values from being reused.
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, MEDIA_URI TEXT,"
                + " DISPLAY_TITLE TEXT, DISPLAY_DESCRIPTION TEXT, ART_URI TEXT, DISPLAY_SUBTITLE TEXT,"
                + " MEDIA_ID TEXT, DATE_ADDED INTEGER, DURATION INTEGER, PLAYLIST_ID INTEGER, setid TEXT,"
                + " UNIQUE (PLAYLIST_ID, MEDIA_URI))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change, up or down, drops every saved item. The playlists themselves are
        // kept in PlaylistDbHelper's own table.
        db.execSQL("DROP TABLE IF EXISTS media");
        onCreate(db);
    }
}
