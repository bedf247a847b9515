/*
 * Serves Google Photos content to a media browser as lists of metadata Bundles. queryMedia reads
 * the page and page size from the requested URI and uses its last path segment to choose one of
 * three listings: the album list, the whole library, or one album's search. It calls the Photos
 * Library REST API through one shared OkHttp client and maps each JSON entry to a Bundle whose IDs
 * extend the requested path. Continuation tokens from each response are kept in nextPageTokens
 * between calls, so page 0 of a listing must be fetched before any later page. A missing login, a
 * rejected token or a recoverable auth error starts GoogleAuthActivity and returns null instead of
 * a list.
 */
package com.veltavo.providers;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltavo.R;
import com.veltavo.activities.GoogleAuthActivity;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.Response;

import logging.ErrorLogger;

import static android.media.MediaMetadata.METADATA_KEY_ART_URI;
import static android.media.MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION;
import static android.media.MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE;
import static android.media.MediaMetadata.METADATA_KEY_DISPLAY_TITLE;
import static android.media.MediaMetadata.METADATA_KEY_MEDIA_ID;
import static android.media.MediaMetadata.METADATA_KEY_MEDIA_URI;

/**
 * Relies on VeltaVoProvider for preferences, which hold the stored login, and for getContext(),
 * which is used to launch the auth screen.
 */
public class GooglePhotosProvider extends VeltaVoProvider
{

    /**
     * Content type of the JSON body posted to the album search endpoint.
     */
    public final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Holds the continuation token from the latest response of each listing, keyed by the request
     * URI's last path segment: an album id, "default", or the empty or null segment of the album
     * list. An entry is removed when a response carries no token, which marks that listing as
     * exhausted.
     */
    public HashMap<String, String> nextPageTokens = new HashMap<>();
    /**
     * One client is reused for every API call and revoke call made by this instance.
     */
    public OkHttpClient httpClient = new OkHttpClient();

    /**
     * Writes this provider's login flags into the caller's Bundle and returns that same Bundle.
     * LOGIN_ID names the preference key that queryMedia checks before loading anything.
     */
    @Override
    public Bundle getLoginConfig(Bundle loginConfig)
    {
        loginConfig.putBoolean("REQUIRES_LOGIN", true);
        loginConfig.putString("LOGIN_ID", "GOOGLE_AUTH_TOKEN");
        loginConfig.putBoolean("SERACHABLE", false);
        return loginConfig;
    }

    /**
     * Returns Bundles for one page of the listing named by defaultData. It returns null when a
     * login screen was launched, and a possibly empty list on any other failure.
     */
    @Override
    public List<Bundle> queryMedia(Uri defaultData, String[] projection, String selection, String[] selectionArgs, String orderBy)
    {
        // Strips the query string to get the base for child IDs, so "…/albums/abc?…PAGE=0" becomes
        // "…/albums/abc". The URI must contain '?', because otherwise indexOf returns -1 and
        // substring throws outside the try block.
        String currentPath = defaultData.toString().substring(0, defaultData.toString().indexOf("?"));
        List<Bundle> items = new ArrayList<>();
        try
        {
            // The stored account name and token only gate entry here. Each request below asks the
            // credential for a fresh token instead.
            String selectedAccountName = preferences.getString("GOOGLE_PHOTOS_SELECTED_ACCOUNT", "");
            String token = preferences.getString("GOOGLE_AUTH_TOKEN", "");
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(selectedAccountName))
            {
                getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                        .putExtra("DEFAULT_DATA", defaultData)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return null;
            }
            // A missing PAGE parameter makes Integer.parseInt(null) throw NumberFormatException,
            // an IllegalArgumentException, which the first catch turns into a login prompt.
            String pageSize = defaultData.getQueryParameter("android.media.browse.extra.PAGE_SIZE");
            String pageNumber = defaultData.getQueryParameter("android.media.browse.extra.PAGE");
            //Find Token

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    getContext(),
                    Collections.singleton("https://www.googleapis.com/auth/photoslibrary.readonly"))
                    .setSelectedAccountName(selectedAccountName);
            // Kept so that a token rejected with 401 can be invalidated in the system account
            // store.
            AccountManager accountManager = credential.getGoogleAccountManager().getAccountManager();

            String albumId = defaultData.getLastPathSegment();
            // Past page 0, a listing with no token left has no more pages.
            if (Integer.parseInt(pageNumber) > 0 && TextUtils.isEmpty(nextPageTokens.get(albumId)))
            {
                return items;
            }
            // An empty last segment means the root, so this branch lists albums.
            if (TextUtils.isEmpty(defaultData.getLastPathSegment()))
            {
                Uri.Builder albumApiQuery = Uri.parse("https://photoslibrary.googleapis.com/v1/albums").buildUpon()
                        .appendQueryParameter("pageSize", pageSize)
                        .appendQueryParameter("excludeNonAppCreatedData", "false");

                // The stored token is sent only for pages after 0, so a page 0 request always
                // restarts the listing from the first page.
                String nextPageToken = nextPageTokens.get(defaultData.getLastPathSegment());
                if (!TextUtils.isEmpty(nextPageToken) && Integer.parseInt(pageNumber) > 0)
                {
                    albumApiQuery.appendQueryParameter("pageToken", nextPageToken);
                }

                // Throws UserRecoverableAuthException when the user must grant consent. The catch
                // below handles it by opening the auth screen.
                token = credential.getToken();
                Request.Builder httpRequest = new Request.Builder()
                        .url(albumApiQuery.toString())
                        .addHeader("GData-Version", "2")
                        .addHeader("Authorization", "Bearer " + token);
                Response response = httpClient.newCall(httpRequest.build()).execute();
                if (response.isSuccessful())
                {
                    // The body is read as a string and parsed once, and its token is saved before
                    // the albums are mapped.
                    String data = response.body().string();
                    JsonObject returnData = new JsonParser().parse(data).getAsJsonObject();
                    if (returnData.has("nextPageToken"))
                    {
                        nextPageTokens.put(defaultData.getLastPathSegment(), returnData.get("nextPageToken").getAsString());
                    }
                    else
                    {
                        nextPageTokens.remove(defaultData.getLastPathSegment());
                    }
                    // The API leaves out the albums field when there are none.
                    if (!returnData.has("albums"))
                    {
                        // Guarantees the albums array exists, so an account with no albums still
                        // reaches the page 0 step below and gets the Auto Backup entry.
                        returnData.add("albums", new JsonArray());
                    }
                    if (returnData.has("albums"))
                    {
                        JsonArray albums = returnData.getAsJsonArray("albums");
                        for (int i = 0; i < albums.size(); i++)
                        {
                            JsonObject album = albums.get(i).getAsJsonObject();
                            Bundle albums_bundle = new Bundle();
                            // Each ID is the base path plus the album id, so id "xyz" under
                            // "…/albums" becomes "…/albums/xyz". Opening that entry calls back
                            // here with albumId "xyz".
                            albums_bundle.putString(METADATA_KEY_MEDIA_ID, Uri.parse(currentPath).buildUpon().appendPath(album.get("id").getAsString()).toString());
                            String albumName = album.has("title") ? album.get("title").getAsString() : "Untitled Album";
                            albums_bundle.putString(METADATA_KEY_DISPLAY_TITLE, albumName);
                            albums_bundle.putString(METADATA_KEY_DISPLAY_SUBTITLE, "image");
                            albums_bundle.putString(METADATA_KEY_MEDIA_URI, Uri.parse(currentPath).buildUpon().appendPath(album.get("id").getAsString()).toString());

                            // Albums without a cover get an empty art URI rather than no key.
                            String artUri = album.get("coverPhotoBaseUrl") != null ? album.get("coverPhotoBaseUrl").getAsString() : "";
                            albums_bundle.putString(METADATA_KEY_ART_URI, artUri);
                            // A count of 12 becomes "12" followed by the items_suffix string. An
                            // album with no mediaItemsCount field shows the album_empty string.
                            String albumDesc = album.get("mediaItemsCount") == null ? getContext().getString(R.string.album_empty) : album.get("mediaItemsCount").getAsInt() + getContext().getString(R.string.items_suffix);

                            albums_bundle.putString(METADATA_KEY_DISPLAY_DESCRIPTION, albumDesc);
                            items.add(albums_bundle);
                        }
                        // Only page 0 prepends the synthetic "default" entry at index 0. Its ID
                        // later routes to the whole-library branch.
                        if (Integer.parseInt(pageNumber) == 0)
                        {
                            Bundle default_bundle = new Bundle();
                            default_bundle.putString(METADATA_KEY_MEDIA_ID, Uri.parse(currentPath).buildUpon().appendPath("default").toString());
                            default_bundle.putString(METADATA_KEY_DISPLAY_TITLE, "Auto Backup");
                            default_bundle.putString(METADATA_KEY_DISPLAY_SUBTITLE, "image");
                            default_bundle.putString(METADATA_KEY_DISPLAY_DESCRIPTION, getContext().getString(R.string.auto_backup_description));
                            default_bundle.putString(METADATA_KEY_MEDIA_URI, Uri.parse(currentPath).buildUpon().appendPath("default").toString());
                            items.add(0, default_bundle);
                        }
                    }
                }
                else if (response.code() == 401)
                {
                    // On 401 the token is dropped locally with invalidateAuthToken and also
                    // revoked at the OAuth endpoint. Only the revoke call's success flag is
                    // logged.
                    response.close();
                    accountManager.invalidateAuthToken("com.google", token);
                    Request.Builder revokeRequest = new Request.Builder()
                            .url("https://accounts.google.com/o/oauth2/revoke?token=" + token);
                    Response revokeResponse = httpClient.newCall(revokeRequest.build()).execute();
                    ErrorLogger.log(revokeResponse.isSuccessful() + "");
                    revokeResponse.close();
                    // REQUIRES_LOGIN false is passed here, while the recoverable-auth catch passes
                    // true.
                    getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                            .putExtra("DEFAULT_DATA", defaultData)
                            .putExtra("REQUIRES_LOGIN", false)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return null;
                }
                // Other non-401 failures fall through to the final return with an empty list.
                response.close();
            }
            else if (!albumId.contains("logout"))
            {

                token = credential.getToken();

                // This uses contains, not equals, so any segment with "default" in it lists the
                // whole library instead of searching one album.
                if (albumId.contains("default"))
                {
                    Uri.Builder mediaApiQuery = Uri.parse("https://photoslibrary.googleapis.com/v1/mediaItems").buildUpon()
                            .appendQueryParameter("pageSize", pageSize);

                    // The whole-library listing stores its token under the key "default", apart
                    // from each album's key.
                    String nextPageToken = nextPageTokens.get(defaultData.getLastPathSegment());
                    if (!TextUtils.isEmpty(nextPageToken) && Integer.parseInt(pageNumber) > 0)
                    {
                        mediaApiQuery.appendQueryParameter("pageToken", nextPageToken);
                    }

                    Request.Builder mediaItemsBuilder = new Request.Builder()
                            .url(mediaApiQuery.toString());
                    mediaItemsBuilder.addHeader("GData-Version", "2")
                            .addHeader("Authorization", "Bearer " + token);
                    Response response = httpClient.newCall(mediaItemsBuilder.build()).execute();

                    if (response.isSuccessful())
                    {
                        String data = response.body().string();
                        JsonObject returnData = new JsonParser().parse(data).getAsJsonObject();
                        // The token is stored when the response has one; after the last page it is
                        // dropped.
                        if (returnData.has("nextPageToken"))
                        {
                            // The local variable is reassigned, but only the map entry affects the
                            // next call.
                            nextPageToken = returnData.get("nextPageToken").getAsString();
                            nextPageTokens.put(defaultData.getLastPathSegment(), nextPageToken);
                        }
                        else
                        {
                            nextPageTokens.remove(defaultData.getLastPathSegment());
                        }
                        if (returnData.has("mediaItems"))
                        {
                            JsonArray mediaItems = returnData.getAsJsonArray("mediaItems");
                            // The loop expects id, filename, mimeType and baseUrl on every item.
                            // If one is missing, get returns null and the call on it throws, and
                            // the generic catch then returns the list built so far.
                            for (int i = 0; i < mediaItems.size(); i++)
                            {
                                JsonObject mediaItem = mediaItems.get(i).getAsJsonObject();
                                Bundle mediaItems_bundle = new Bundle();
                                mediaItems_bundle.putString(METADATA_KEY_MEDIA_ID, Uri.parse(currentPath).buildUpon().appendPath(mediaItem.get("id").getAsString()).toString());
                                mediaItems_bundle.putString(METADATA_KEY_DISPLAY_TITLE, mediaItem.get("filename").getAsString());
                                mediaItems_bundle.putString(METADATA_KEY_DISPLAY_SUBTITLE, mediaItem.get("mimeType").getAsString());
                                mediaItems_bundle.putString(METADATA_KEY_DISPLAY_DESCRIPTION, mediaItem.get("mimeType").getAsString());
                                // The media URI gets "=dv" when mimeType lacks "image" and "=d"
                                // otherwise. The art URI always gets a fixed-size suffix.
                                if (!mediaItem.get("mimeType").getAsString().contains("image"))
                                {
                                    mediaItems_bundle.putString(METADATA_KEY_MEDIA_URI, mediaItem.get("baseUrl").getAsString() + "=dv");
                                }
                                else
                                    mediaItems_bundle.putString(METADATA_KEY_MEDIA_URI, mediaItem.get("baseUrl").getAsString() + "=d");
                                mediaItems_bundle.putString(METADATA_KEY_ART_URI, mediaItem.get("baseUrl").getAsString() + "=w512-h512");

                                items.add(mediaItems_bundle);
                            }
                            // Returns right after mapping. A successful response with no
                            // mediaItems field falls through to the final return with an empty
                            // list.
                            return items;
                        }
                    }
                    else if (response.code() == 401)
                    {
                        // Same 401 handling as the album branch, with the same REQUIRES_LOGIN
                        // false prompt.
                        accountManager.invalidateAuthToken("com.google", token);
                        Request.Builder httpRequest = new Request.Builder()
                                .url("https://accounts.google.com/o/oauth2/revoke?token=" + token);
                        Response revokeResponse = httpClient.newCall(httpRequest.build()).execute();
                        ErrorLogger.log(revokeResponse.isSuccessful() + "");
                        revokeResponse.close();
                        getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                                .putExtra("DEFAULT_DATA", defaultData)
                                .putExtra("REQUIRES_LOGIN", false)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return null;
                    }
                }
                else
                {
                    // Album contents come from a POST search, not a GET. The body carries pageSize
                    // as a string, the albumId, and the stored pageToken on later pages.
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("pageSize", pageSize);
                    jsonObject.addProperty("albumId", albumId);
                    String nextPageToken = nextPageTokens.get(defaultData.getLastPathSegment());
                    if (!TextUtils.isEmpty(nextPageToken))
                    {
                        if (Integer.parseInt(pageNumber) > 0)
                            jsonObject.addProperty("pageToken", nextPageToken);
                    }
                    Request.Builder builder = new Request.Builder()
                            .url("https://photoslibrary.googleapis.com/v1/mediaItems:search")
                            .post(RequestBody.create(jsonMediaType, jsonObject.toString()));
                    builder.addHeader("GData-Version", "2")
                            .addHeader("Authorization", "Bearer " + token);
                    // The token used here was fetched by the shared getToken call before the
                    // default check.
                    Response response = httpClient.newCall(builder.build()).execute();
                    if (response.isSuccessful())
                    {
                        String data = response.body().string();

                        JsonObject returnData = new JsonParser().parse(data).getAsJsonObject();
                        if (returnData.has("nextPageToken"))
                        {
                            nextPageToken = returnData.get("nextPageToken").getAsString();
                            // Each album keeps its own token, so paging through two albums in turn
                            // does not mix their positions.
                            nextPageTokens.put(defaultData.getLastPathSegment(), nextPageToken);
                        }
                        else
                        {
                            nextPageTokens.remove(defaultData.getLastPathSegment());
                        }
                        // When there is no mediaItems field the list stays empty and is returned
                        // at the end.
                        if (returnData.has("mediaItems"))
                        {
                            JsonArray mediaItems = returnData.getAsJsonArray("mediaItems");
                            for (int i = 0; i < mediaItems.size(); i++)
                            {
                                JsonObject mediaItem = mediaItems.get(i).getAsJsonObject();
                                Bundle mediaItems_bundle = new Bundle();
                                mediaItems_bundle.putString(METADATA_KEY_MEDIA_ID, Uri.parse(currentPath).buildUpon().appendPath(mediaItem.get("id").getAsString()).toString());
                                mediaItems_bundle.putString(METADATA_KEY_DISPLAY_TITLE, mediaItem.get("filename").getAsString());
                                mediaItems_bundle.putString(METADATA_KEY_DISPLAY_SUBTITLE, mediaItem.get("mimeType").getAsString());
                                mediaItems_bundle.putString(METADATA_KEY_DISPLAY_DESCRIPTION, mediaItem.get("mimeType").getAsString());
                                if (!mediaItem.get("mimeType").getAsString().contains("image"))
                                {
                                    mediaItems_bundle.putString(METADATA_KEY_MEDIA_URI, mediaItem.get("baseUrl").getAsString() + "=dv");
                                }
                                else
                                    mediaItems_bundle.putString(METADATA_KEY_MEDIA_URI, mediaItem.get("baseUrl").getAsString() + "=d");
                                mediaItems_bundle.putString(METADATA_KEY_ART_URI, mediaItem.get("baseUrl").getAsString() + "=w512-h512");

                                items.add(mediaItems_bundle);
                            }
                        }
                    }
                    else if (response.code() == 401)
                    {
                        // Same invalidate, revoke and re-login sequence as the other 401 branches.
                        accountManager.invalidateAuthToken("com.google", token);
                        Request.Builder revokeRequest = new Request.Builder()
                                .url("https://accounts.google.com/o/oauth2/revoke?token=" + token);
                        Response revokeResponse = httpClient.newCall(revokeRequest.build()).execute();
                        ErrorLogger.log(revokeResponse.isSuccessful() + "");
                        revokeResponse.close();
                        getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                                .putExtra("DEFAULT_DATA", defaultData)
                                .putExtra("REQUIRES_LOGIN", false)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return null;
                    }
                }

            }
            else
            {
                // A logout segment performs no request and just opens the auth screen without
                // requiring a fresh login.
                getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                        .putExtra("DEFAULT_DATA", defaultData)
                        .putExtra("REQUIRES_LOGIN", false)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return null;
            }
        }
        catch (UserRecoverableAuthException | IllegalArgumentException e)
        {
            getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                    .putExtra("DEFAULT_DATA", defaultData)
                    .putExtra("REQUIRES_LOGIN", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return null;
        }
        catch (SocketException | UnknownHostException e)
        {
            // Network failures are logged and fall through, returning whatever the list holds,
            // usually empty.
            ErrorLogger.logError(e);
        }
        catch (Exception e)
        {
            // Any other failure, such as a missing JSON field or an IOException from a call, also
            // falls through to return the partial list.
            e.printStackTrace();
        }
        // Reached after a success in the album list or album search branch, or after any caught
        // non-auth failure.
        return items;
    }
}
