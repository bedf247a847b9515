/*
 * Base for read-only media providers: a subclass turns a query into one Bundle of
 * MediaMetadataCompat values per item in queryBundles, and query converts that list into a
 * MatrixCursor through toCursor. onCreate loads the default SharedPreferences into a field that
 * subclasses read during queries. Insert, update, delete and getType do nothing, returning 0 or
 * null. The string constants name the sort choices and bundle keys shared with clients of the
 * providers.
 */
package com.belbefen.apps.chrome.providers;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class AllScreenProvider extends AbstractProvider {
    // Cursor columns, each a MediaMetadataCompat key
    public static final String[] METADATA_KEYS = {
            MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
            MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,
            MediaMetadataCompat.METADATA_KEY_ART_URI,
            MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
            MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
            MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
            MediaMetadataCompat.METADATA_KEY_COMPILATION,
            MediaMetadataCompat.METADATA_KEY_DURATION
    };
    public static final String[] DISPLAY_KEYS = {
            "DISPLAY_TITLE",
            "DISPLAY_DESCRIPTION",
            "ART_URI",
            "MEDIA_URI",
            "DISPLAY_SUBTITLE",
            "MEDIA_ID",
            "DATE_ADDED"
    };
    public static final String LOGIN_ID_KEY = "LOGIN_ID";
    public final static String REQUIRES_LOGIN_KEY = "REQUIRES_LOGIN";

    public final static String SEARCHABLE_KEY = "SERACHABLE";
    public final static String DESCRIPTION_KEY = "DESCRIPTION";
    public final static String PLACEHOLDER_KEY = "PLACEHOLDER";
    public final static String CONTEXT_MENU_DELETE_KEY = "CONTEXT_MENU_OPTION_DELETE";
    public final static String CONTEXT_MENU_SHOW_KEY = "CONTEXT_MENU_SHOW";

    /**
     * Method name that AbstractProvider.call compares against; the returned Bundle is the same
     * whichever name is passed.
     */
    public final static String PROVIDER_BUNDLE_CALL = "getProviderBundle";
    public final static String SORT_ORDER_KEY = "SORT_ORDER";
    public final static String SELECTION_KEY = "SELECTION";
    public final static String SORT_BY_NAME = "SORT_NAME";
    public final static String SORT_BY_DATE_ADDED = "SORT_DATE_ADDED";
    public final static String SORT_ASCENDING_KEY = "SORT_ASCENDING";
    public final static String SORT_DESCENDING_KEY = "SORT_DESCENDING";
    public static final String DEFAULT_SORT_ORDER = "DATE_ADDED DESC";
    /**
     * Null until onCreate runs; GdriveProvider reads the selected account and auth token from it.
     */
    public SharedPreferences preferences;

    /**
     * Builds one row per bundle with values in METADATA_KEYS order; a null list yields an empty
     * cursor that still has the columns set. Keys absent from a bundle give null cells, except
     * duration, which is read with getLong and so gives "0".
     */
    public MatrixCursor toCursor(List<Bundle> bundles) {
        MatrixCursor cursor = new MatrixCursor(METADATA_KEYS);
        if (bundles != null) {
            for (Bundle bundle : bundles) {
                List<String> datum = new ArrayList<>();
                for (String key : METADATA_KEYS) {
                    // Duration is stored as a long, so it is turned into its decimal string before
                    // it joins the row of strings.
                    if (key.equals(MediaMetadataCompat.METADATA_KEY_DURATION)
                            || key.equals(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER)) {
                        datum.add(String.valueOf(bundle.getLong(key)));
                    } else datum.add(bundle.getString(key));
                }
                cursor.addRow(datum);
            }

        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Subclasses only supply queryBundles; a null list from them becomes an empty cursor.
        return toCursor(queryBundles(uri, projection, selection, selectionArgs, sortOrder));
    }

    public abstract List<Bundle> queryBundles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    /**
     * No writes are supported: insert returns null, and update and delete report 0 rows.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }


    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public boolean isAvailable() {
        return true;
    }
}
