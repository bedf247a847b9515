/*
 * Serves the movies table of movies.db through a ContentProvider, using a UriMatcher to tell the
 * whole-table URI from a single-row URI ending in a numeric id. Its inner helper creates the table
 * on first open, with imdbnumber unique so a repeat replaces the old row. insert accepts only the
 * table URI and requires the twelve columns that MoviesColumns.getColumnNames lists, while query,
 * update and delete narrow to one row when given an id URI. Reads default to a case-insensitive
 * title order, and every write notifies observers of the given URI.
 */
package com.belbefen.apps.chrome.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class MoviesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.belbefen.apps.chrome.providers.movies";

    public static final UriMatcher URI_MATCHER;
    public static final Uri CONTENT_URI = Uri.parse("content://com.belbefen.apps.chrome.providers.movies/movies");

    public static final String TABLE_NAME = "movies";
    public static final int MOVIES = 1;
    public static final int MOVIE_ID = 2;
    public static final String TAG = "MoviesProvider";

    /**
     * Set in onCreate; every CRUD method dereferences it.
     */
    public SQLiteOpenHelper databaseHelper;

    static {
        // NO_MATCH is returned for unknown URIs.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.belbefen.apps.chrome.providers.movies", "movies", MOVIES);
        // # matches only digits, so movies/12 gives MOVIE_ID and movies/abc falls to NO_MATCH.
        URI_MATCHER.addURI("com.belbefen.apps.chrome.providers.movies", "movies/#", MOVIE_ID);
    }

    /**
     * Column names shared by callers and the provider; _ID from BaseColumns is _id, the table's
     * primary key.
     */
    public static final class MoviesColumns implements BaseColumns {
        public static final String COLUMN_DATE_ADDED = "dateadded";
        public static final String COLUMN_GENRE = "genre";
        public static final String COLUMN_IMDB_NUMBER = "imdbnumber";
        public static final String COLUMN_OFFLINE = "offline";
        public static final String COLUMN_PLAY_COUNT = "playcount";
        public static final String COLUMN_RAW_JSON = "raw_json";
        public static final String COLUMN_RATING = "rating";
        public static final String COLUMN_RESUME = "resume";
        public static final String COLUMN_RUNTIME = "runtime";
        public static final String COLUMN_SET_ID = "setid";
        public static final String COLUMN_SET_NAME = "setname";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_YEAR = "year";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.kodi.movies";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.kodi.movies";
        /**
         * SQLite compares column names without regard to case, so TITLE sorts the title column,
         * and NOCASE ignores ASCII letter case.
         */
        public static final String SORT_ORDER_DEFAULT = "TITLE COLLATE NOCASE";

        // Columns that every inserted row must provide.
        public static ArrayList<String> getColumnNames() {
            // Builds a fresh list of twelve names on each call; offline and _id are not in it, so
            // inserts may leave them out.
            ArrayList<String> columns = new ArrayList<>();
            columns.add(COLUMN_IMDB_NUMBER);
            columns.add(COLUMN_DATE_ADDED);
            columns.add("title");
            columns.add(COLUMN_YEAR);
            columns.add(COLUMN_RATING);
            columns.add(COLUMN_RUNTIME);
            columns.add(COLUMN_PLAY_COUNT);
            columns.add(COLUMN_RESUME);
            columns.add(COLUMN_GENRE);
            columns.add(COLUMN_SET_NAME);
            columns.add(COLUMN_SET_ID);
            columns.add(COLUMN_RAW_JSON);
            return columns;
        }
    }

    class MoviesDatabaseHelper extends SQLiteOpenHelper {
        public static final String DATABASE_NAME = "movies.db";
        public static final int DATABASE_VERSION = 1;

        public MoviesDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column but _id is TEXT. Because imdbnumber is UNIQUE ON CONFLICT REPLACE, a
            // row with an existing imdbnumber deletes the old row, and AUTOINCREMENT gives the new
            // one a fresh _id.
            db.execSQL("CREATE TABLE movies (_id INTEGER PRIMARY KEY AUTOINCREMENT,dateadded TEXT,imdbnumber TEXT UNIQUE ON CONFLICT REPLACE,title TEXT,year TEXT,rating TEXT,runtime TEXT,playcount TEXT , resume TEXT,offline TEXT,genre TEXT,setname TEXT,setid TEXT,raw_json TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public MoviesProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase writableDatabase = this.databaseHelper.getWritableDatabase();
        int match = URI_MATCHER.match(uri);
        // The table URI keeps the caller's selection unchanged; only an id URI goes on to narrow
        // it.
        if (match != MOVIES) {
            if (match != MOVIE_ID) {
                throw new IllegalArgumentException("Cannot delete from URL: " + uri);
            }
            // For movies/7 the segments are movies and 7, so index 1 is the id the matcher has
            // already checked is numeric.
            String id = uri.getPathSegments().get(1);
            if (TextUtils.isEmpty(selection)) {
                selection = "_id=" + id;
            } else {
                // With selection year=? this yields _id=7 AND (year=?); the parentheses keep an OR
                // in the caller's clause from escaping the id filter.
                selection = "_id=" + id + " AND (" + selection + ")";
            }
        }
        int count = writableDatabase.delete(TABLE_NAME, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match == MOVIES) {
            return MoviesColumns.CONTENT_TYPE_DIR;
        }
        if (match == MOVIE_ID) {
            return MoviesColumns.CONTENT_TYPE_ITEM;
        }
        throw new IllegalArgumentException("Unknown URL");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) == MOVIES) {
            // A null map becomes empty and then fails the column check below on the first name in
            // the list, imdbnumber.
            ContentValues valuesCopy = values != null ? new ContentValues(values) : new ContentValues();
            Iterator<String> it = MoviesColumns.getColumnNames().iterator();
            while (it.hasNext()) {
                String column = it.next();
                // containsKey is true even for a key put with a null value, so only the key has to
                // be present.
                if (!valuesCopy.containsKey(column)) {
                    throw new IllegalArgumentException("Missing column: " + column);
                }
            }
            // CONFLICT_REPLACE matches the table's replace rule on imdbnumber.
            long rowId = this.databaseHelper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, MoviesColumns.COLUMN_IMDB_NUMBER, valuesCopy, SQLiteDatabase.CONFLICT_REPLACE);
            // insertWithOnConflict returns -1 on failure, ending in the SQLException below; its
            // imdbnumber null-column hack never applies, since the check above leaves at least
            // twelve keys.
            if (rowId >= 0) {
                Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(rowUri, null);
                return rowUri;
            }
            throw new SQLException("Failed to insert row into " + uri);
        }
        throw new IllegalArgumentException("Cannot insert into URL: " + uri);
    }

    @Override
    public boolean onCreate() {
        this.databaseHelper = new MoviesDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String extras = uri.getQueryParameter("extras");
        int match = URI_MATCHER.match(uri);
        if (match == MOVIES) {
            queryBuilder.setTables(TABLE_NAME);
        } else if (match == MOVIE_ID) {
            queryBuilder.setTables(TABLE_NAME);
            // The two appendWhere calls build one clause such as _id=7, which SQLiteQueryBuilder
            // joins with the caller's selection by AND.
            queryBuilder.appendWhere("_id=");
            queryBuilder.appendWhere(uri.getPathSegments().get(1));
        } else {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = MoviesColumns.SORT_ORDER_DEFAULT;
        }
        // A non-empty extras parameter groups rows by setid, giving one result row per set.
        Cursor cursor = queryBuilder.query(this.databaseHelper.getReadableDatabase(), projection, selection, selectionArgs, !TextUtils.isEmpty(extras) ? MoviesColumns.COLUMN_SET_ID : null, null, sortOrder, null);
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase writableDatabase = this.databaseHelper.getWritableDatabase();
        if (match == MOVIES) {
            // match is reused to hold the number of rows changed.
            match = writableDatabase.update(TABLE_NAME, values, selection, selectionArgs);
        } else if (match == MOVIE_ID) {
            // The id form ignores selection and selectionArgs; parseLong throws
            // NumberFormatException for a digit string too large for a long.
            match = writableDatabase.update(TABLE_NAME, values, "_id=" + Long.parseLong(uri.getPathSegments().get(1)), null);
        } else {
            throw new UnsupportedOperationException("Cannot update URL: " + uri);
        }
        // Observers of the exact URI given are notified, even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return match;
    }
}
