package app.data.local.database.sqlite.helpers;

import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved playlists of SavedPlaylistProvider: each has a title and the time it was added; its
 * _id is the PLAYLIST_ID of its items in MediaDbHelper's table.
 */
public class PlaylistDbHelper extends SQLiteOpenHelper {

    public PlaylistDbHelper(ContentProvider provider, Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses a deleted playlist's _id, so items left with its PLAYLIST_ID
        // never attach to a later playlist.
        db.execSQL("CREATE TABLE playlist (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " PLAYLIST_TITLE TEXT, DATE_ADDED INTEGER, setid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This drops only the playlists. Items in MediaDbHelper's table keep their PLAYLIST_ID.
        db.execSQL("DROP TABLE IF EXISTS playlist");
        onCreate(db);
    }
}
