/*
 * Lists a signed-in user's Google Photos albums, and the media items inside them, as metadata
 * bundles for a media browser. queryBundles reads the chosen account and a stored token from
 * preferences and sends a user with neither to GoogleAuthActivity. Otherwise it calls the Photos
 * Library REST API over OkHttp. An empty last path segment lists albums, a segment containing
 * "default" lists the whole library, and any other segment searches one album. Paging continues
 * through tokens kept in pageTokens, so page N above 0 follows on only if the earlier page of the
 * same listing was fetched on this instance. A 401 reply invalidates and revokes the token and
 * reopens the login activity.
 */
package com.belbefen.apps.chrome.providers;

import android.accounts.AccountManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belbefen.apps.chrome.utils.Logger;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belbefen.apps.chrome.activities.GoogleAuthActivity;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GooglePhotosProvider extends AllScreenProvider {
    public String base_uri = "content://com.belbefen.apps.chrome.providers.googlephotos/";
    public OkHttpClient client;
    /**
     * Content type of the JSON body sent to mediaItems:search, the only POST this class makes.
     */
    public final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Maps a listing's last path segment (an album id, "default", or empty for the album list) to
     * the nextPageToken of its latest response; the entry is removed once a response carries no
     * token.
     */
    public HashMap<String, String> pageTokens = new HashMap();


    public GooglePhotosProvider() {
        // One client carries every request here, including the token revoke call.
        client = new OkHttpClient();
    }

    /** The Photos API's base address: the real one unless the GOOGLE_PHOTOS_API_URL setting names another. */
    private String apiUrl() {
        return preferences.getString("GOOGLE_PHOTOS_API_URL", "https://photoslibrary.googleapis.com");
    }

    @Override
    public Bundle processBundle(Bundle bundle) {
        // Marks every item as needing login, names GOOGLE_AUTH_TOKEN as the preference that holds
        // it, and turns search off.
        bundle.putBoolean("REQUIRES_LOGIN", true);
        bundle.putString("LOGIN_ID", "GOOGLE_AUTH_TOKEN");
        bundle.putBoolean("SERACHABLE", false);
        return bundle;
    }

    /**
     * Returns one page of bundles, an empty or partly filled list on network and other failures,
     * or null whenever it has started GoogleAuthActivity instead of answering (no login, a logout
     * request, a recoverable auth error, or a 401). A missing or non-numeric page parameter makes
     * parseInt throw NumberFormatException, a subclass of IllegalArgumentException, so that case
     * also ends in the login branch.
     */
    @Override
    public List<Bundle> queryBundles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String parentUri = uri.toString().substring(0, uri.toString().indexOf("?"));
        List<Bundle> bundles = new ArrayList<>();
        try {
            String account = preferences.getString("GOOGLE_PHOTOS_SELECTED_ACCOUNT", "");
            String token = preferences.getString("GOOGLE_AUTH_TOKEN", "");


            // Both values must be set. The request URI goes along as DEFAULT_DATA, and NEW_TASK is
            // needed because a provider's context is not an Activity.
            if( TextUtils.isEmpty(token) || TextUtils.isEmpty(account) ){
                getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                        .putExtra("DEFAULT_DATA", uri)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return null;
            }else{
                String pageSize   = uri.getQueryParameter(MediaBrowser.EXTRA_PAGE_SIZE);
                String pageNumber = uri.getQueryParameter(MediaBrowser.EXTRA_PAGE);

                // The stored token only gates entry; the token actually sent is fetched through
                // this read-only credential bound to the stored account.
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        getContext(), Collections.singleton("https://www.googleapis.com/auth/photoslibrary.readonly"));
                credential.setSelectedAccountName(account);
                // Kept so that a 401 further down can invalidate the cached token.
                AccountManager accountManager = credential.getGoogleAccountManager().getAccountManager();
                String albumId = uri.getLastPathSegment();
                // Past page 0, a listing with no token left has no more pages.
                if (Integer.parseInt(pageNumber) > 0 && TextUtils.isEmpty(pageTokens.get(albumId))) {
                    return bundles;
                }

                Response response;

                // An empty last segment means the root, so albums are listed rather than media
                // items.
                if( TextUtils.isEmpty(uri.getLastPathSegment()) ) {

                    Uri.Builder builder = Uri.parse(apiUrl() + "/v1/albums").buildUpon();
                    builder.appendQueryParameter("pageSize", pageSize);
                    builder.appendQueryParameter("excludeNonAppCreatedData", "false");

                    String nextPageToken = pageTokens.get(uri.getLastPathSegment());

                    if( !TextUtils.isEmpty(nextPageToken) && Integer.parseInt(pageNumber) > 0){
                        builder.appendQueryParameter("pageToken", nextPageToken);
                    }

                    // getToken can throw UserRecoverableAuthException when consent is needed,
                    // which is handled by the login branch at the end.
                    token = credential.getToken();

                    Request.Builder requestBuilder = new Request.Builder()
                            .url(builder.toString())
                            .addHeader("GData-Version", "2")
                            .addHeader("Authorization", "Bearer " + token);

                    response = this.client.newCall(requestBuilder.build()).execute();

                    // A failed reply adds no bundles but still falls through to the 401 check
                    // after the branches.
                    if (response.isSuccessful()) {

                        String body = response.body().string();
                        JsonObject object = new JsonParser().parse(body)
                                .getAsJsonObject();
                        // kept as the album pages' token, read above for the next page
                        if (object.has("nextPageToken")) {
                            pageTokens.put(uri.getLastPathSegment(), object.get("nextPageToken").getAsString());
                        } else {
                            pageTokens.remove(uri.getLastPathSegment());
                        }
                        // The API leaves out the albums field when there are none.
                        if (!object.has("albums")) {
                            object.add("albums", new JsonArray());
                        }
                        if (object.has("albums")) {
                            JsonArray array = object.getAsJsonArray("albums");

                            for (int i = 0; i < array.size(); ++i) {
                                JsonObject album = array.get(i).getAsJsonObject();
                                Bundle bundle = new Bundle();
                                // Id and media URI are both the parent plus the album id, so
                                // opening an album queries this provider again with that id as the
                                // last segment and reaches the media-item branch.
                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_MEDIA_ID,
                                        Uri.parse(parentUri).buildUpon().appendPath(album.get("id").getAsString()).toString()
                                );
                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
                                        album.has("title") ? album.get("title").getAsString() : "Untitled Album"
                                );

                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
                                        "image"
                                );

                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_MEDIA_URI,
                                        Uri.parse(parentUri).buildUpon().appendPath(album.get("id").getAsString()).toString()
                                );

                                // An album with no cover photo gets an empty art URI.
                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_ART_URI,
                                        album.get("coverPhotoBaseUrl") != null ? album.get("coverPhotoBaseUrl").getAsString() : ""
                                );
                                bundles.add(bundle);
                            }
                            // Only page 0 gets an extra "Auto Backup" entry, put first, whose id
                            // ends in "default" and so leads to the whole-library listing. For
                            // example 20 albums on page 0 give 21 bundles.
                            if(Integer.parseInt(pageNumber)  == 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_MEDIA_ID,
                                        Uri.parse(parentUri).buildUpon().appendPath("default").toString()
                                );
                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
                                        "Auto Backup"
                                );
                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
                                        "image"
                                );
                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_MEDIA_URI,
                                        Uri.parse(parentUri).buildUpon().appendPath("default").toString()
                                );
                                bundles.add(0, bundle);
                            }
                        }
                    }
                }else{

                    // A logout segment starts the auth activity with REQUIRES_LOGIN false and
                    // returns before any API call.
                    if(uri.getLastPathSegment().contains("logout")) {
                        getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                                .putExtra("DEFAULT_DATA", uri)
                                .putExtra("REQUIRES_LOGIN", false)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return null;
                    }

                    token = credential.getToken();

                    Request.Builder requestBuilder = null;

                    // "default" reads the whole library with a GET; any other id uses the search
                    // endpoint with a JSON body holding the album id, page size and, after page 0,
                    // the token.
                    if( albumId.contains("default") ){

                        Uri.Builder builder = Uri.parse(apiUrl() + "/v1/mediaItems").buildUpon();
                        builder.appendQueryParameter("pageSize", pageSize);

                        String nextPageToken = pageTokens.get(uri.getLastPathSegment());

                        if( !TextUtils.isEmpty(nextPageToken) && Integer.parseInt(pageNumber) > 0){
                            builder.appendQueryParameter("pageToken", nextPageToken);
                        }

                        requestBuilder = new Request.Builder()
                                .url(builder.toString());

                    }else{
                        JsonObject json = new JsonObject();
                        json.addProperty("pageSize", pageSize);
                        json.addProperty("albumId", albumId);

                        String nextPageToken = pageTokens.get(uri.getLastPathSegment());

                        if( !TextUtils.isEmpty(nextPageToken) && Integer.parseInt(pageNumber) > 0){
                            json.addProperty("pageToken", nextPageToken);
                        }

                        requestBuilder = new Request.Builder()
                                .url(apiUrl() + "/v1/mediaItems:search")
                                .post(RequestBody.create(mediaType, json.toString()));
                    }

                    // Both kinds of request get the same version and bearer headers.
                    requestBuilder
                            .addHeader("GData-Version", "2")
                            .addHeader("Authorization", "Bearer " + token);

                    response = this.client.newCall(requestBuilder.build()).execute();
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        JsonObject object = new JsonParser().parse(body)
                                .getAsJsonObject();

                        // The next token is stored under the same segment used for lookup, so the
                        // following page request continues from here. A response with no
                        // nextPageToken was the last page, and its token is dropped.
                        if (object.has("nextPageToken")) {
                            pageTokens.put(uri.getLastPathSegment(), object.get("nextPageToken").getAsString());
                        } else {
                            pageTokens.remove(uri.getLastPathSegment());
                        }

                        if (object.has("mediaItems")) {
                            JsonArray array = object.getAsJsonArray("mediaItems");
                            for (int i = 0; i < array.size(); ++i) {
                                JsonObject media = array.get(i).getAsJsonObject();
                                Bundle bundle = new Bundle();
                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_MEDIA_ID,
                                        Uri.parse(parentUri).buildUpon().appendPath(media.get("id").getAsString()).toString()
                                );

                                // filename, mimeType and baseUrl are read without has() checks. An
                                // item missing one throws, and the generic handler then returns
                                // the bundles built before it.
                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
                                        media.get("filename").getAsString()
                                );

                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
                                        media.get("mimeType").getAsString()
                                );

                                // Items whose MIME type contains "image" get the "=d" suffix and
                                // all others "=dv"; the art URI asks for a 512 by 512 size through
                                // "=w512-h512".
                                if( media.get("mimeType").getAsString().contains("image") ) {
                                    bundle.putString(
                                            MediaMetadata.METADATA_KEY_MEDIA_URI,
                                            media.get("baseUrl").getAsString() + "=d"
                                    );
                                }else{
                                    bundle.putString(
                                            MediaMetadata.METADATA_KEY_MEDIA_URI,
                                            media.get("baseUrl").getAsString() + "=dv"
                                    );
                                }

                                bundle.putString(
                                        MediaMetadata.METADATA_KEY_ART_URI,
                                        media.get("baseUrl").getAsString() + "=w512-h512"
                                );
                                bundles.add(bundle);
                            }
                        }
                    }
                }

                // Closing frees the connection; the status code stays readable afterwards because
                // it is held on the Response itself.
                response.close();
                // an unauthorized response drops the token and asks for a new login
                if(response.code() == 401) {
                    // Invalidating drops the cached token so the next getToken fetches a fresh
                    // one. The revoke goes to GOOGLE_ACCOUNTS_URL when that is set, and its result
                    // is only logged.
                    accountManager.invalidateAuthToken("com.google", token);
                    Request.Builder requestBuilder = new Request.Builder()
                            .url(preferences.getString("GOOGLE_ACCOUNTS_URL", "https://accounts.google.com") + "/o/oauth2/revoke?token=" + token);

                    try (Response revoke = client.newCall(requestBuilder.build()).execute()) {
                        Logger.info("" + revoke.isSuccessful());
                    }
                    // REQUIRES_LOGIN false here, as in the logout case.
                    getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                            .putExtra("DEFAULT_DATA", uri)
                            .putExtra("REQUIRES_LOGIN", false)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return null;
                }
            }
            return bundles;
        }catch(UserRecoverableAuthException | IllegalArgumentException e) {
            getContext().startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                    .putExtra("DEFAULT_DATA", uri)
                    .putExtra("REQUIRES_LOGIN", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return null;
        }catch(SocketException | UnknownHostException e) {
            e.printStackTrace();
            return bundles;
        }catch(Exception e) {
            Logger.error(e);
            return bundles;
        }
    }
}
