/*
 * Serves IPTV channels in two ways. The first is a local SQLite table of saved entries, reached
 * through insert, update, delete and query. The second is M3U playlists, read from a URL or a file
 * path and turned into browse bundles. query chooses by the parsed ChannelUri: with no provider
 * part it reads the table into a MatrixCursor with a playable flag on each row, and otherwise it
 * hands the call to the base class. queryBundles fetches and parses a playlist and returns group
 * or channel bundles, filtered by an optional search term and sorted by name unless another sort
 * is requested. insertBundle saves a metadata bundle as a table row.
 */
package com.belbefen.apps.chrome.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;

import lib.app.base.core.data.ChannelUri;
import lib.app.base.core.data.DbHelper;
import com.belbefen.apps.chrome.utils.MediaFileUtils;
import lib.playlist.m3u.model.Channel;
import lib.playlist.m3u.parser.PlaylistParser;
import lib.playlist.m3u.encoding.Encodings;

import com.belbefen.apps.chrome.R;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class IptvProvider extends AllScreenProvider {
    /**
     * authority is a compile-time constant, so it is inlined here even though it is declared
     * later, and contentUri is complete.
     */
    public static String contentUri ="content://"+IptvProvider.authority;
    public static final String authority = "com.belbefen.apps.chrome.providers.local.iptv";
    public static final String tableName = "iptv";
    public static final String databaseName = "iptv.db";
    public static final int databaseVersion = 2;
    public static final Uri CONTENT_URI = Uri.parse(contentUri);
    public SQLiteOpenHelper dbHelper;
    /**
     * queryBundles reads this by the ChannelUri's group, while buildGroups fills it under the base
     * URL it is given. The inner map holds the parsed playlist's channels by group name.
     */
    public Map<String, Map<String, List<Channel>>> groupCache = new HashMap<>();

    @Override
    public Bundle processBundle(Bundle bundle) {
        // Sets a placeholder drawable and the metadata key that holds description text, and turns
        // on the context menu.
        bundle.putInt("PLACEHOLDER",R.drawable.queue);
        bundle.putString("DESCRIPTION", MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION);
        bundle.putBoolean("CONTEXT_MENU_SHOW", true);
        return bundle;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // The caller's selection is used as given, so a null selection deletes every row.
        // Observers of the URI are notified afterwards.
        SQLiteDatabase     db = dbHelper.getWritableDatabase();
        int             count = db.delete( tableName,selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Copies the values so the caller's object is not changed; null values become an empty
        // row.
        ContentValues rowValues =
                values != null ? new ContentValues(values) : new ContentValues();
        SQLiteDatabase db  = dbHelper.getWritableDatabase();
        // With CONFLICT_REPLACE, a row that breaks a table constraint replaces the existing row
        // instead of failing.
        long              rowId = db.insertWithOnConflict( tableName, MediaMetadata.METADATA_KEY_MEDIA_URI, rowValues,SQLiteDatabase.CONFLICT_REPLACE);

        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        uri = ContentUris.withAppendedId(CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(uri, null);

        return uri;
    }

    @Override
    public boolean onCreate() {
        // The database opens lazily on the first getReadableDatabase or getWritableDatabase call,
        // not here.
        dbHelper = new DbHelper(this,getContext(),databaseName,null,databaseVersion);
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ChannelUri channelUri = ChannelUri.parse(uri.toString());
        Cursor cursor = null;

        if(  TextUtils.isEmpty( channelUri.getProvider() ) ){
            String selectionClause = null;
            String[] selectionValues = null;
            // When given, sortOrder needs two comma-separated parts, because both are read. For
            // example "SORT_NAME,SORT_ASCENDING" gives "DISPLAY_TITLE ASC ", and any other pair
            // sorts by DATE_ADDED, ascending only when the second part is SORT_ASCENDING.
            String[] columns = sortOrder == null ? null : sortOrder.split(",");
            String sortClause = "";

            // The caller's selection string is ignored; only the first selection argument is used,
            // as a substring match on the title.
            if( selectionArgs != null && selectionArgs[0] != null ) {
                selectionClause = "DISPLAY_TITLE LIKE ?";
                selectionValues = new String[]{"%" + selectionArgs[0] + "%"};
            }

            if( columns == null ) {
                sortClause = "DISPLAY_TITLE ASC";
            }else{
                sortClause = columns[0].equals("SORT_NAME") ? "DISPLAY_TITLE " : "DATE_ADDED ";
                sortClause+= columns[1].equals("SORT_ASCENDING") ? "ASC " : "DESC ";
            }

            SQLiteQueryBuilder builder  = new SQLiteQueryBuilder();
            builder.setTables( tableName );

            cursor = builder.query(
                    dbHelper.getReadableDatabase(),
                    DISPLAY_KEYS,
                    selectionClause, selectionValues, null, null,
                    TextUtils.isEmpty(sortClause) ? "DATE_ADDED DESC" : sortClause,
                    null
            );
            if (cursor != null)
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

            // addRow needs as many values as METADATA_KEYS has columns, so each row is the
            // DISPLAY_KEYS values in order followed by the flag.
            MatrixCursor rowsCursor = new MatrixCursor(METADATA_KEYS);

            if(cursor != null && cursor.moveToFirst()){
                do {
                    List<String> entry = new ArrayList<>();

                    for (String key : DISPLAY_KEYS) {
                        entry.add(cursor.getString(cursor.getColumnIndex(key)));
                    }

                    // add playable flag
                    entry.add(""+MediaBrowser.MediaItem.FLAG_PLAYABLE);
                    rowsCursor.addRow(entry);

                }while (cursor.moveToNext());
            }

            if( cursor != null ) {
                cursor.close();
            }

            cursor = rowsCursor;
        }else{
            cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Like delete, this passes the selection straight to SQLite and then notifies observers of
        // the URI.
        int rowsUpdated = db.update( tableName, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }


    @Override
    public List<Bundle> queryBundles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ChannelUri channelUri = ChannelUri.parse(uri.toString());
        String base_uri = channelUri.getBaseUrl();
        List<Bundle> bundles = new ArrayList<>();

        try {
            // A cache hit skips fetching and sorting and returns the cached channels in playlist
            // order.
            if (groupCache.containsKey(channelUri.getGroup())) {
                bundles = buildChannels(base_uri, groupCache.get(channelUri.getGroup()).get(channelUri.getSource()), selectionArgs == null ? null : selectionArgs[0]);
            } else {
                InputStream instream=null;
                // Anything matching a web URL is fetched over HTTP with a mobile browser
                // User-Agent; any other source is opened as a local file path.
                if(Patterns.WEB_URL.matcher( channelUri.getSource() ).matches()){

                    Request.Builder builder = new Request.Builder()
                            .url(channelUri.getSource())
                            .addHeader("User-Agent", "Mozilla/5.0(iPad; U; CPU iPhone OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B314 Safari/531.21.10");
                    Response response = new OkHttpClient().newCall(builder.build()).execute();
                    if (response.isSuccessful()) {
                        instream = response.body().byteStream();
                    } else {
                        // A non-2xx reply leaves instream null, so no bundles are built and the
                        // list stays empty.
                        response.close();
                    }

                }else{
                    instream = new FileInputStream(channelUri.getSource());
                }

                if(instream != null){
                    // With more than one group, the groups are listed. Otherwise the channels
                    // stored under the empty group name are listed directly.
                    Map<String, List<Channel>> groups = new PlaylistParser(instream, Encodings.Encoding.UTF_8).parse().getGroups();
                    if ( groups.size() > 1) {
                        bundles = buildGroups(base_uri, groups, selectionArgs == null ? null : selectionArgs[0]);
                    } else {
                        bundles = buildChannels(base_uri, groups.get(""), selectionArgs == null ? null : selectionArgs[0]);
                    }

                    // No sortOrder sorts by name ascending. SORT_NAME takes its direction from the
                    // second part, and any other order keeps playlist order. The comparator's flag
                    // is false for ascending and true for descending, as paired here.
                    String[] columns = sortOrder == null ? null : sortOrder.split(",");
                    if (columns == null) {
                        Collections.sort(bundles, new MediaFileUtils.NameSortComparator(false));
                    } else {
                        if (columns[0].equals("SORT_NAME")) {
                            if (columns[1].equals("SORT_ASCENDING"))
                                Collections.sort(bundles, new MediaFileUtils.NameSortComparator(false));
                            else if (columns[1].equals("SORT_DESCENDING"))
                                Collections.sort(bundles, new MediaFileUtils.NameSortComparator(true));
                        }
                    }
                }
            }
        }catch(Exception e){
            // Network, file and parse errors are printed and the method returns the list assigned
            // so far, usually empty.
            e.printStackTrace();
        }

        return bundles;
    }

    /**
     * Builds one bundle per group. Id and media URI are both the current URL plus the group name,
     * so opening a group browses into it. For example a group of 12 channels is described as "12
     * items". The search is a case-insensitive substring match on the group name, and a null or
     * empty term keeps every group.
     */
    private ArrayList<Bundle> buildGroups(
            String current_url,
            Map<String, List<Channel>> groups,
            String searchable) {
        ArrayList<Bundle> bundles = new ArrayList<>();

        for (Map.Entry<String, List<Channel>> group : groups.entrySet()) {
            Bundle bundle = new Bundle();
            // id
            bundle.putString( MediaMetadata.METADATA_KEY_MEDIA_ID, ChannelUri.parse(current_url).newBuilder().appendPath(group.getKey()).build() );
            // title
            bundle.putString( MediaMetadata.METADATA_KEY_DISPLAY_TITLE, group.getKey() );
            bundle.putString( MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, group.getValue().size() + " items");
            bundle.putString( MediaMetadata.METADATA_KEY_MEDIA_URI, ChannelUri.parse(current_url).newBuilder().appendPath(group.getKey()).build() );

            if(!TextUtils.isEmpty(searchable)){
                if( group.getKey().toLowerCase().contains(searchable.toLowerCase()) )
                    bundles.add(bundle);
            }else {
                bundles.add(bundle);
            }
        }

        // Every parsed group is cached, not just those that passed the search.
        groupCache.put(current_url, groups);

        return bundles;
    }

    /**
     * Builds one bundle per channel, using its stream URL as both media URI and description and a
     * fixed HLS MIME type as subtitle. The search term is matched case-insensitively against the
     * title.
     */
    private ArrayList<Bundle> buildChannels(
            String current_url,
            List<Channel> playlist,
            String searchable) {
        ArrayList<Bundle> bundles = new ArrayList<>();

        for (Channel item :  playlist) {
            Bundle bundle = new Bundle();
            // id
            bundle.putString( MediaMetadata.METADATA_KEY_MEDIA_ID, ChannelUri.parse(current_url).newBuilder().appendPath(item.getInfo().getId()).build() );

            // title
            bundle.putString( MediaMetadata.METADATA_KEY_DISPLAY_TITLE, item.getInfo().getTitle() );
            // The duration must parse as a long; a non-numeric one throws, and the caller's catch
            // then ends the whole listing.
            bundle.putLong(MediaMetadata.METADATA_KEY_DURATION, Long.parseLong( item.getInfo().getDuration() ));
            // description
            bundle.putString( MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, item.getUrl() );

            // set uri
            bundle.putString( MediaMetadata.METADATA_KEY_MEDIA_URI, item.getUrl() );
            // art
            bundle.putString( MediaMetadata.METADATA_KEY_ART_URI, item.getInfo().getLogo() );
            // mimetype
            bundle.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, "application/x-mpegURL");

            if(!TextUtils.isEmpty(searchable)){
                if( item.getInfo().getTitle().toLowerCase().contains(searchable.toLowerCase()) )
                    bundles.add(bundle);
            }else {
                bundles.add(bundle);
            }
        }

        return bundles;
    }

    /**
     * Strips the "android.media.metadata." prefix so keys match table columns, for example
     * "android.media.metadata.DISPLAY_TITLE" becomes "DISPLAY_TITLE". Every value is read as a
     * String. DATE_ADDED is the current time in milliseconds, which query uses for its date sort.
     * The row goes through the ContentResolver to insert(), and failures are printed, not thrown.
     */
    public static void insertBundle(Context context, Bundle bundle){
        try{
            ContentValues values = new ContentValues();
            for (String key : bundle.keySet() ) {
                values.put( key.replace("android.media.metadata.","") , bundle.getString(key) );
            }

            values.put( "DATE_ADDED", System.currentTimeMillis());
            context.getContentResolver().insert( CONTENT_URI, values );
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
