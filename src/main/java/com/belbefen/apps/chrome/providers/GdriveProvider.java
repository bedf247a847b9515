/*
 * Lists Google Drive folders, images and videos as provider rows through the Drive v2 files
 * endpoint. query turns the first selection argument into a title filter. queryBundles builds the
 * Drive query for the folder named by the last path segment, sends it with the stored bearer
 * token, and maps each item to a Bundle. Paging needs page 0 first, because each response's
 * nextPageToken is kept per folder and sent for later pages. With no selected account, a logout
 * segment or an argument error, it opens GoogleAuthActivity and returns null.
 */
package com.belbefen.apps.chrome.providers;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbefen.apps.chrome.utils.Logger;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belbefen.apps.chrome.activities.GoogleAuthActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GdriveProvider extends AllScreenProvider {

    /**
     * Next-page tokens keyed by the URI's last path segment, which is the folder id, or null for
     * the root; an entry is removed when a response has no further page.
     */
    public HashMap<String, String> pageTokens = new HashMap<>();
    public OkHttpClient httpClient = new OkHttpClient();
    /**
     * Prefix for folder rows' MEDIA_URI; the Drive folder id is appended to it.
     */
    public String driveUriPrefix = "content://com.belbefen.apps.chrome.providers.gdrive/";

    /**
     * Tells callers of call that this provider needs a login stored under SELECTED_ACCOUNT; extras
     * must be non-null because they are written into directly.
     */
    @Override
    public Bundle processBundle(Bundle extras) {
        extras.putBoolean(REQUIRES_LOGIN_KEY, true);
        extras.putString(LOGIN_ID_KEY, "SELECTED_ACCOUNT");
        return extras;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A search term becomes a title clause ANDed into the folder query, so "Bob's" gives
        // "title contains 'Bob\'s' "; the selection arguments are then dropped.
        if (selectionArgs != null && selectionArgs[0] != null) {
            // Quotes and backslashes are escaped for the Drive query language
            selection = "title contains '" + selectionArgs[0].replace("\\", "\\\\").replace("'", "\\'") + "' ";
        } else {
            selection = null;
        }
        return toCursor(queryBundles(uri, projection, selection, null, sortOrder));
    }

    @Override
    public List<Bundle> queryBundles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Defaults to ascending title; "SORT_NAME,SORT_ASCENDING" becomes "title asc ", and any
        // other first field sorts by modifiedDate. Fewer than two fields log an exception and keep
        // the default.
        String order = "title asc";
        String[] sortFields = sortOrder == null ? null : sortOrder.split(",");
        try {
            if (sortFields != null && sortFields.length >= 2) {
                order = sortFields[0].equals(SORT_BY_NAME) ? "title " : "modifiedDate ";
                order += sortFields[1].equals(SORT_ASCENDING_KEY) ? "asc " : "desc ";
            } else {
                throw new Exception("Gdrive sort null");
            }
        } catch (Exception e) {
            Logger.logMessage("sor9 " + sortOrder + ", " + order);
            Logger.logException(e);
        }

        List<Bundle> list = new ArrayList<>();
        try {
            String currentAccount = preferences.getString("SELECTED_ACCOUNT", "");
            // Without an account, the sign-in screen is started with this URI and null is
            // returned, which toCursor turns into an empty cursor.
            if (TextUtils.isEmpty(currentAccount)) {
                getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class).putExtra("DEFAULT_DATA", uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return null;
            }
            String mediaId = uri.toString();
            // The media ID base is the URI without its query, so the URI must contain "?".
            mediaId = mediaId.substring(0, mediaId.indexOf("?"));

            String pageSize = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE);
            String page = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE);
            String query;
            String path = uri.getLastPathSegment();
            // Both queries limit results to images, videos and folders; a search clause sits
            // between the parent test and the type test.
            if (TextUtils.isEmpty(uri.getLastPathSegment())) {// No folder id: list the root folder
                if (TextUtils.isEmpty(selection))
                    query = "'root' in parents and (mimeType contains 'image/' or mimeType contains 'video/' or mimeType = 'application/vnd.google-apps.folder')";
                else
                    query = "'root' in parents and " + selection + " and (mimeType contains 'image/' or mimeType contains 'video/' or mimeType = 'application/vnd.google-apps.folder')";
            } else {
                // A segment containing "logout" opens the sign-in screen with REQUIRES_LOGIN false
                // and lists nothing.
                if (uri.getLastPathSegment().contains("logout")) {
                    getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class).putExtra("DEFAULT_DATA", uri).putExtra(REQUIRES_LOGIN_KEY, false).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return null;
                }
                if (TextUtils.isEmpty(selection))
                    query = "'" + path + "' in parents and (mimeType contains 'image/' or mimeType contains 'video/' or mimeType = 'application/vnd.google-apps.folder')";
                else
                    query = "'" + path + "' in parents and " + selection + " and (mimeType contains 'image/' or mimeType contains 'video/' or mimeType = 'application/vnd.google-apps.folder')";
            }

            // The credential is only used to invalidate the token after a failed request.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getContext(), Collections.singleton("https://www.googleapis.com/auth/drive")).setSelectedAccountName(currentAccount);
            String token = preferences.getString("GOOGLE_DIVE_AUTH_TOKEN", "");
            // The API base can be overridden in preferences; fields limits each item to what the
            // rows need, plus the next-page token.
            Uri.Builder urlBuilder = Uri.parse(preferences.getString("GDRIVE_API_URL", "https://www.googleapis.com") + "/drive/v2/files").buildUpon()
                    .appendQueryParameter("q", query)
                    .appendQueryParameter("orderBy", order)
                    .appendQueryParameter("fields", "items(id,downloadUrl,mimeType,thumbnailLink,title), nextPageToken")
                    .appendQueryParameter("maxResults", pageSize);
            String pageToken = pageTokens.get(uri.getLastPathSegment());
            // Page 0 starts without a token; a later page sends the token saved by the previous
            // response, and if none is saved the folder is exhausted, so an empty list returns. A
            // missing or non-numeric page throws NumberFormatException, which is caught below as
            // an IllegalArgumentException.
            if (Integer.parseInt(page) > 0) {
                if (TextUtils.isEmpty(pageToken)) {// No token left: the folder has no more pages
                    return list;
                }
                urlBuilder.appendQueryParameter("pageToken", pageToken);
            }

            Request.Builder builder = new Request.Builder().url(urlBuilder.toString())
                    .header("GData-Version", "2").header("Authorization", "Bearer " + token);
            Response response = httpClient.newCall(builder.build())
                    .execute();
            if (response.isSuccessful()) {
                String body = response.body().string();
                JsonObject json = new JsonParser().parse(body).getAsJsonObject();
                if (json.has("nextPageToken")) {
                    pageToken = json.get("nextPageToken").getAsString();
                    pageTokens.put(uri.getLastPathSegment(), pageToken);
                } else {
                    pageTokens.remove(uri.getLastPathSegment());
                }
                JsonArray items = json.getAsJsonArray("items");
                for (int i = 0; i < items.size(); i++) {
                    JsonObject item = items.get(i).getAsJsonObject();
                    Bundle media = new Bundle();
                    media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(mediaId).buildUpon().appendPath(item.get("id").getAsString()).toString());
                    media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.get("title").getAsString());
                    String type = item.get("mimeType").getAsString();
                    // Folders are inserted at index 0, so they precede files but end up in reverse
                    // response order: folders A then B list as B, A.
                    if (TextUtils.equals(type, "application/vnd.google-apps.folder")) {
                        media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, driveUriPrefix + item.get("id").getAsString());
                        media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "folder");
                        list.add(0, media);
                    } else if (item.has("downloadUrl")) {
                        // Files need a downloadUrl, and items without one are dropped; the bearer
                        // token is appended to the URL as access_token.
                        media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, item.get("downloadUrl").getAsString() + "&access_token=" + token);
                        media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, type);

                        if (item.has("thumbnailLink")) {
                            media.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, item.get("thumbnailLink").getAsString());
                        } else {
                            // Missing thumbnails get an empty art URI rather than none.
                            media.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, "");
                        }
                        list.add(media);
                    }
                }
            } else {
                // A failed request invalidates the token and clears the account, so the retry
                // finds no account, opens the sign-in screen and returns null.
                credential.getGoogleAccountManager().invalidateAuthToken(token);
                preferences.edit().remove("SELECTED_ACCOUNT").apply();
                return queryBundles(uri, projection, selection, selectionArgs, order);
            }

        } catch (IllegalArgumentException e) {
            getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class).putExtra("DEFAULT_DATA", uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return null;
        } catch (Exception e) {
            // Any other failure, including network errors from execute, is logged and yields null.
            Logger.logException(e);
            return null;
        }
        return list;
    }
}
