/*
 * Serves Google Drive folders as media items through a content provider: query turns a title
 * search into a Drive query fragment, passes it with the URI and sort order to loadMediaItems, and
 * hands the resulting bundles to toCursor. loadMediaItems reads the chosen account and a stored
 * bearer token from prefs, builds a Drive v2 files request for the folder named by the URI's last
 * path segment, and maps each folder or downloadable file into a bundle. Paging relies on
 * nextPageTokens, which each successful response updates for its folder, so pages of one folder
 * must be requested in order. When no account is set or the URI asks to log out, the user is sent
 * to GoogleAuthActivity and null is returned.
 */
package com.veltavo.providers;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sorting.ItemComparators;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltavo.R;
import com.veltavo.activities.GoogleAuthActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import logging.ErrorLogger;

public class GdriveProvider extends VeltaVoProvider {

    /**
     * Maps a folder id, or an empty key for the root, to the Drive token for that folder's next
     * page; it lives as long as the provider and is shared by all its queries.
     */
    public final HashMap<String, String> nextPageTokens = new HashMap<>();
    /**
     * One HTTP client is reused for every Drive request this provider makes.
     */
    public final OkHttpClient httpClient = new OkHttpClient();

    @Override
    public Bundle addLoginExtras(Bundle extras) {
        // LOGIN_ID names the preference key that loadMediaItems reads to decide whether an account
        // has been chosen.
        extras.putBoolean("REQUIRES_LOGIN", true);
        extras.putString("LOGIN_ID", "SELECTED_ACCOUNT");
        return extras;
    }

    @Override
    public List<Bundle> loadMediaItems(Uri albumUri, String[] projection, String query, String[] args, final String sort) {
        // Folder entries get a MEDIA_URI made of this authority plus their Drive id, so opening
        // one calls back here with that id as the last path segment.
        String authority = "content://" + getContext().getPackageName() + ".providers.gdrive/";
        String orderBy = sort;
        String[] sortExp = sort == null ? null : sort.split(",");
        try {
            // The sort string is read as two comma-separated tokens: "SORT_NAME,SORT_ASCENDING"
            // becomes "title asc ", while any other first token, as in
            // "SORT_DATE,SORT_DESCENDING", gives "modifiedDate desc ". A null sort, or one without
            // a comma, falls back to "title asc".
            if (sortExp != null && sortExp.length >= 2) {
                orderBy = sortExp[0].equals("SORT_NAME") ? "title " : "modifiedDate ";

                orderBy += sortExp[1].equals("SORT_ASCENDING") ? "asc " : "desc ";
            } else orderBy = "title asc";
        } catch (Exception e) {
            ErrorLogger.log("sor9 " + sort + ", " + orderBy);
            ErrorLogger.logException(e);
        }
        final List<Bundle> items = new ArrayList<>();
        try {
            // With an empty account, the sign-in screen is opened with the requested URI, and null
            // tells the caller that nothing was loaded.
            final String selectedAccount = prefs.getString("SELECTED_ACCOUNT", "");
            if (TextUtils.isEmpty(selectedAccount)) {
                Intent intent = new Intent(getContext(), GoogleAuthActivity.class);
                intent.putExtra("DEFAULT_DATA", albumUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                return null;
            }
            // The folder URI without its query string is the base for each child's MEDIA_ID; a URI
            // with no '?' makes substring throw, and the generic catch turns that into a null
            // result.
            String parentUri = albumUri.toString().substring(0, albumUri.toString().indexOf("?"));
            String page_size = albumUri.getQueryParameter("android.media.browse.extra.PAGE_SIZE");
            String page_number = albumUri.getQueryParameter("android.media.browse.extra.PAGE");
            // The credential is used only to invalidate the token on sign-out; the request itself
            // is authorized with the token saved in prefs.
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(getContext(), Collections.singleton("https://www.googleapis.com/auth/drive"))
                            .setSelectedAccountName(selectedAccount);

            String token = prefs.getString("GOOGLE_DIVE_AUTH_TOKEN", "");
            String parent = albumUri.getLastPathSegment();
            String q;
            // An empty last segment means the Drive root; any other segment not containing
            // "logout" is taken as a folder id. In both cases the optional search fragment is
            // ANDed with a filter that keeps images, videos and folders.
            if (TextUtils.isEmpty(albumUri.getLastPathSegment())) {
                if (TextUtils.isEmpty(query))
                    q = "'root' in parents and (mimeType contains 'image/' or mimeType contains 'video/' or mimeType = 'application/vnd.google-apps.folder')";
                else
                    q = "'root' in parents and " + query + " and (mimeType contains 'image/' or mimeType contains 'video/' or mimeType = 'application/vnd.google-apps.folder')";
            } else if (!TextUtils.isEmpty(albumUri.getLastPathSegment()) && albumUri.getLastPathSegment().contains("logout")) {
                signOut(credential, token);
                Intent intent = new Intent(getContext(), GoogleAuthActivity.class);
                intent.putExtra("DEFAULT_DATA", albumUri);
                intent.putExtra("REQUIRES_LOGIN", false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                return null;
            } else if (TextUtils.isEmpty(query))
                q = "'" + parent + "' in parents and (mimeType contains 'image/' or mimeType contains 'video/' or mimeType = 'application/vnd.google-apps.folder')";
            else
                q = "'" + parent + "' in parents and " + query + " and (mimeType contains 'image/' or mimeType contains 'video/' or mimeType = 'application/vnd.google-apps.folder')";

            // Drive v2 is asked only for the fields read below, across all drives, with maxResults
            // taken from the URI's page size.
            final Uri.Builder urlBuilder = Uri.parse("https://www.googleapis.com/drive/v2/files")
                    .buildUpon()
                    .appendQueryParameter("q", q)
                    .appendQueryParameter("includeItemsFromAllDrives", "true")
                    .appendQueryParameter("supportsAllDrives", "true")
                    .appendQueryParameter("orderBy", orderBy)
                    .appendQueryParameter("fields", "items(id,downloadUrl,mimeType,thumbnailLink,title), nextPageToken")
                    .appendQueryParameter("maxResults", page_size);
            // Page tokens are keyed by the last path segment, so one token is kept per folder;
            // page 0 never sends a token, so a folder always restarts from its first page, and a
            // later page uses the token the previous response stored; with none left, the folder
            // has no more pages.
            String pageToken = nextPageTokens.get(albumUri.getLastPathSegment());
            // page_number must be numeric, or parseInt throws and the call returns null.
            if (!TextUtils.isEmpty(pageToken) && Integer.parseInt(page_number) > 0)
                urlBuilder.appendQueryParameter("pageToken", pageToken);
            else if (Integer.parseInt(page_number) > 0)
                return items;

            final Request.Builder requestBuilder = new Request.Builder()
                    .url(urlBuilder.toString())
                    .addHeader("GData-Version", "2")
                    .addHeader("Authorization", "Bearer " + token);
            Response response = httpClient.newCall(requestBuilder.build()).execute();
            if (response.isSuccessful()) {
                String body = response.body().string();
                JsonObject json = new JsonParser().parse(body).getAsJsonObject();
                // Storing or clearing the token here is what lets the next page request for this
                // folder continue, or stop.
                if (json.has("nextPageToken")) {
                    pageToken = json.get("nextPageToken").getAsString();
                    nextPageTokens.put(albumUri.getLastPathSegment(), pageToken);
                } else {
                    nextPageTokens.remove(albumUri.getLastPathSegment());
                }
                JsonArray rows = json.getAsJsonArray("items");
                for (int i = 0; i < rows.size(); i++) {
                    JsonObject row = rows.get(i).getAsJsonObject();
                    Bundle bundle = new Bundle();
                    // MEDIA_ID is the parent URI plus the child id, so a base ending in "/abc" and
                    // an id "xyz" give a MEDIA_ID ending in "/abc/xyz".
                    bundle.putString("android.media.metadata.MEDIA_ID", Uri.parse(parentUri).buildUpon().appendPath(row.get("id").getAsString()).toString());
                    bundle.putString("android.media.metadata.DISPLAY_TITLE", row.get("title").getAsString());
                    String mimeType = row.get("mimeType").getAsString();
                    // Folders are put at the front and carry the provider URI so they can be
                    // browsed. Rows that are not folders and have no downloadUrl are dropped.
                    if (TextUtils.equals(mimeType, "application/vnd.google-apps.folder"))/*folder*/ {
                        bundle.putString("android.media.metadata.MEDIA_URI", authority + row.get("id").getAsString());
                        bundle.putString("android.media.metadata.DISPLAY_SUBTITLE", "folder");
                        bundle.putString("android.media.metadata.DISPLAY_DESCRIPTION", getContext().getString(R.string.folder_description));
                        items.add(0, bundle);
                    } else if (row.has("downloadUrl")) {
                        // The flag is joined with '&', which relies on downloadUrl already
                        // carrying a query string.
                        bundle.putString("android.media.metadata.MEDIA_URI", row.get("downloadUrl").getAsString() + "&supportsAllDrives=true");
                        bundle.putString("android.media.metadata.DISPLAY_SUBTITLE", mimeType);
                        bundle.putString("android.media.metadata.DISPLAY_DESCRIPTION", mimeType);
                        // A missing thumbnail is stored as an empty ART_URI rather than left
                        // unset.
                        if (row.has("thumbnailLink"))
                            bundle.putString("android.media.metadata.ART_URI", row.get("thumbnailLink").getAsString());
                        else
                            bundle.putString("android.media.metadata.ART_URI", "");
                        items.add(bundle);
                    }
                }
                // Collections.sort is stable, so the title sort applied last decides the final
                // order, and the folder-first order survives only among items the title sort ranks
                // equal.
                Collections.sort(items, new ItemComparators.ByFolderFirst(false));
                Collections.sort(items, new ItemComparators.ByTitle(false));
                response.close();

            } else {
                // Request rejected: drop the account and retry, which leads to the login screen
                signOut(credential, token);
                response.close();
                // The retry passes the derived orderBy, not the original sort; it holds no comma,
                // so a retry that got past the account check would sort by "title asc".
                return loadMediaItems(albumUri, projection, query, args, orderBy);
            }
        } catch (IllegalArgumentException exception) {
            Intent intent = new Intent(getContext(), GoogleAuthActivity.class);
            intent.putExtra("DEFAULT_DATA", albumUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return null;
        } catch (Exception e) {
            // Any other failure, such as a network or JSON error, is logged and reported as null.
            ErrorLogger.logException(e);
            return null;
        }

        return items;
    }

    /**
     * Invalidating the token drops it from the account manager's cache, and removing
     * SELECTED_ACCOUNT makes the next loadMediaItems call start the sign-in flow.
     */
    public final void signOut(GoogleAccountCredential credential, String token) {

        credential.getGoogleAccountManager().invalidateAuthToken(token);

        prefs.edit().remove("SELECTED_ACCOUNT").apply();
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Search text is escaped for the Drive query language
        return toCursor(loadMediaItems(uri, projection, selectionArgs != null && selectionArgs[0] != null ? "title contains '" + selectionArgs[0].replace("\\", "\\\\").replace("'", "\\'") + "' " : null, null, sortOrder));
    }
}
