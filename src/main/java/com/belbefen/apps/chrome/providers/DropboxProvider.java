/*
 * Lists a Dropbox folder as media-browser items, one Bundle per entry, using the folder path of
 * the requested content URI. Each query first finds an access token, either saved in default
 * preferences or left by the last Dropbox sign-in; with none it opens DropboxActivity and returns
 * null. The single DbxClientV2 is built once and kept in a field, and getClient fails until
 * initClient has run. Folders become browsable entries, and image, audio or video files get a
 * temporary download link. A rejected token clears the saved token and the client so that the next
 * query signs in again.
 */
package com.belbefen.apps.chrome.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.dropbox.core.BadRequestException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.activities.DropboxActivity;
import com.belbefen.apps.chrome.utils.Logger;
import com.belbefen.apps.chrome.utils.MediaFileUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class DropboxProvider extends AllScreenProvider {

    /**
     * Built lazily by initClient and set back to null when Dropbox rejects the token; getClient
     * throws while it is null.
     */
    private DbxClientV2 dbxClient;
    /**
     * Folder entries get this prefix plus their display path as media URI, so opening one queries
     * this provider again with that path.
     */
    private String contentUriPrefix = "content://com.belbefen.apps.chrome.providers.dropbox";

    @Override
    public List<Bundle> queryBundles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        String contentUri = uri.toString().replace(uri.getEncodedPath(), "");
        String baseUri = contentUri.substring(0, contentUri.indexOf("?"));
        ArrayList<Bundle> mediaItems = new ArrayList<>();

        try {
            String path = uri.getPath();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // An empty string means no token has been saved yet.
            String accessToken = sharedPreferences.getString("DROPBOX_TOKEN", "");
            if (TextUtils.isEmpty(accessToken)) {
                // Picks up the token from a sign-in just finished in DropboxActivity, if any.
                accessToken = Auth.getOAuth2Token();
                if (accessToken == null) {
                    // A provider has no activity context, so NEW_TASK is needed; the original URI
                    // goes along as DEFAULT_DATA, and null (not an empty list) tells the caller
                    // nothing was listed.
                    context.startActivity(new Intent(getContext(), DropboxActivity.class).putExtra("DEFAULT_DATA", uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return null;
                } else {
                    sharedPreferences.edit().putString("DROPBOX_TOKEN", accessToken).apply();
                    // initClient builds a client only when none exists, so an existing client
                    // keeps its earlier token.
                    initClient(accessToken);
                }
            } else {
                initClient(accessToken);
            }

            // The URI path is used directly as the Dropbox path, e.g. "/Music".
            final ListFolderResult folder = getClient().files().listFolder(path);

            for (int i = 0; i < folder.getEntries().size(); i++) {
                Bundle item = new Bundle();
                // Lower-cased path without its leading slash, e.g. "/Music/A.mp3" gives
                // "music/a.mp3".
                String mediaId = folder.getEntries().get(i).getPathLower().replaceFirst("/", "");
                item.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, URLDecoder.decode(Uri.parse(baseUri).buildUpon().appendPath(mediaId).toString(), "utf-8"));

                item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, folder.getEntries().get(i).getName());
                if (folder.getEntries().get(i) instanceof FolderMetadata) {
                    // The display path keeps the original case, e.g. prefix + "/Music".
                    item.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, contentUriPrefix + folder.getEntries().get(i).getPathDisplay());
                    item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "folder");
                    mediaItems.add(item);
                } else {
                    FileMetadata file = (FileMetadata) folder.getEntries().get(i);

                    String mimeType = MediaFileUtils.getMimeType(file.getName(), false);

                    // Files whose extension maps to no image, audio or video type are left out of
                    // the result.
                    if (!TextUtils.isEmpty(mimeType) && (mimeType.contains("image") || mimeType.contains("audio") || mimeType.contains("video"))) {
                        // One extra API call per kept file; the link serves both as the media URI
                        // and as the artwork URI.
                        String mediaUri = getClient().files().getTemporaryLink(file.getPathDisplay()).getLink();
                        item.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUri);
                        item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, file.getPathDisplay());
                        item.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mimeType);
                        item.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, mediaUri);
                        mediaItems.add(item);
                    }
                }
            }
        } catch (BadRequestException | InvalidAccessTokenException e) {
            // The token and the client made with it are dropped, and the user signs in again.
            this.preferences.edit().remove("DROPBOX_TOKEN").apply();
            // Dropping the client makes the next initClient build a new one with the fresh token.
            dbxClient = null;
            context.startActivity(new Intent(getContext(), DropboxActivity.class).putExtra("DEFAULT_DATA", uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            // Any other failure, such as a network error mid-listing, is logged and the entries
            // gathered so far are returned.
            Logger.logException(e);
        }


        return mediaItems;
    }


    private void initClient(String accessToken) {
        if (dbxClient == null) {
            // Every request the SDK sends passes through the interceptor, which rewrites its URL
            // with toApiUrl before it goes out.
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(getContext().getString(R.string.app_name))
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient().newBuilder()
                            .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(toApiUrl(chain.request().url())).build()))
                            .build())).build();
            dbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

    /**
     * The SDK always calls https on its API host; the DROPBOX_API_URL setting (the real address
     * unless set) names the scheme, host and port those calls go to.
     */
    private HttpUrl toApiUrl(HttpUrl url) {
        // Read on every request, so a changed setting takes effect without rebuilding the client;
        // a malformed value makes HttpUrl.get throw.
        HttpUrl api = HttpUrl.get(preferences.getString("DROPBOX_API_URL", "https://" + DbxHost.DEFAULT.getApi()));
        // Only calls to the default API host are redirected, keeping path and query; calls to
        // other hosts pass unchanged.
        return !url.host().equals(DbxHost.DEFAULT.getApi()) ? url
                : url.newBuilder().scheme(api.scheme()).host(api.host()).port(api.port()).build();
    }

    /**
     * Callers must run initClient first; after a rejected token this throws until a new client is
     * built.
     */
    private DbxClientV2 getClient() {
        if (dbxClient != null) {
            return dbxClient;
        }
        throw new IllegalStateException("Client not initialized.");
    }
}
