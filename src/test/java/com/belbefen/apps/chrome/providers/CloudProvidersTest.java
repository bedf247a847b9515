/*
 * Tests the Google Drive, Google Photos and Dropbox content providers end to end under
 * Robolectric. Each test starts a localapi server over the temporary folder built in setUp, points
 * the provider's base-address preferences at it, and registers the tokens the server accepts.
 * Sign-in runs through the real GoogleAuthActivity and DropboxActivity; the Google token grant is
 * shadowed to read Android's account manager, and the Dropbox site's answer is fed back as a new
 * intent. Browsing goes through Browse.page and the drawer, and rejected tokens are checked to
 * clear the stored account or token. tearDown stops whatever server start recorded, so every test
 * calls start.
 */
package com.belbefen.apps.chrome.providers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.ScreenTestSupport;
import com.belbefen.apps.chrome.activities.DropboxActivity;
import com.belbefen.apps.chrome.activities.GoogleAuthActivity;
import com.belbefen.apps.chrome.ui.fragments.ProviderFragment;
import com.dropbox.core.android.AuthActivity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import localapi.DriveServer;
import localapi.DropboxServer;
import localapi.FolderServer;
import localapi.GoogleSignInStandIn;
import localapi.PhotosServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The cloud sources, signed in to and browsed through their providers as the screens page them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudProvidersTest.ShadowGoogleAuthUtil.class)
public class CloudProvidersTest {
    /**
     * This is the prefix of the provider authorities; a source's root id is this plus its name,
     * such as gdrive, googlephotos or dropbox.
     */
    private static final String PROVIDERS = "content://com.belbefen.apps.chrome.providers.";
    private static final String DRIVE_SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
    private static final String PHOTOS_SCOPE = "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly";
    /**
     * This is the one device account that both Google sources sign in with; grant adds it along
     * with its tokens.
     */
    private static final Account ACCOUNT = new Account("ann@example.com", "com.google");
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private File folder;
    /**
     * This holds the last server passed to start, so that tearDown can stop it.
     */
    private FolderServer server;

    /** Play services' token grant, which cannot run here, answered by Android's account manager. */
    @Implements(className = "com.google.android.gms.auth.zzd", isInAndroidSdk = false)
    public static class ShadowGoogleAuthUtil {
        /**
         * blockingGetAuthToken returns the token that grant stored for this account and scope, so
         * a test decides which token the provider sends by what it granted.
         */
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) throws Exception {
            // the credential writes "oauth2: <scopes>", the sign-in screen asked for "oauth2:<scopes>"
            return AccountManager.get(context).blockingGetAuthToken(new Account(accountName, "com.google"), scope.replace(": ", ":"), true);
        }
    }

    @Before
    public void setUp() throws Exception {
        folder = tmp.getRoot();
        // notes.txt never appears in the listings below, so non-media files are left out. Drive's
        // root therefore shows 6 entries: two folders and four media files. Each file's content is
        // its relative path, which fetch compares against.
        for (String name : new String[]{"apple.jpg", "clip.mp4", "notes.txt", "pat's.jpg", "tom's.mp4", "Beach/sea.jpg", "Beach/wave.mp4", "Zoo/lion.png"}) {
            File file = new File(folder, name);
            // mkdirs creates Beach and Zoo for the nested names; for top-level names the parent
            // already exists.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes(UTF_8));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the server and points the given base-address settings at it. */
    private <T extends FolderServer> T start(T server, String... settings) throws Exception {
        // The server is recorded before it starts, so tearDown can stop it even if a later step
        // fails.
        this.server = server;
        server.start();
        for (String setting : settings) {
            // Each listed setting gets the same base URL; Photos passes two, its API and its
            // accounts address.
            preferences.edit().putString(setting, server.url()).apply();
        }
        return server;
    }



    private static String fetch(Uri link) throws Exception {
        // The link is downloaded over HTTP and the body returned as text.
        return new OkHttpClient().newCall(new Request.Builder().url(link.toString()).build()).execute().body().string();
    }

    private Intent nextStarted(Class<?> activity) {
        // This takes the next intent from the application's started-activity queue and fails
        // unless it targets the expected class.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The account on the device, and the token its account manager grants for a scope (under
     * Robolectric each context's account manager keeps its own accounts).
     */
    private static void grant(Context context, String scope, String token) {
        shadowOf(AccountManager.get(context)).addAuthenticator("com.google");
        shadowOf(AccountManager.get(context)).addAccount(ACCOUNT);
        AccountManager.get(context).setAuthToken(ACCOUNT, scope, token);
    }

    /** Signs in on the screen a provider opened: the stand-in's account, the account manager's token. */
    private void signIn(String scope, String token) throws Exception {
        Intent started = nextStarted(GoogleAuthActivity.class);
        // The token is granted on the application here and on the sign-in activity below, because
        // each context's account manager holds its own accounts.
        grant(app, scope, token);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        GoogleAuthActivity activity = Robolectric.buildActivity(GoogleAuthActivity.class, started).setup().get();
        grant(activity, scope, token);
        // The sign-in screen starts a sign-in for a result; that request is answered with
        // GoogleSignInStandIn's answer for this activity.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, GoogleSignInStandIn.answer(activity));
        // Idling the main looper runs the result handling, after which the screen must be
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Runs the sign-out that a provider asked for, which forgets the account under accountKey. */
    private void signOut(String accountKey) throws InterruptedException {
        Intent started = nextStarted(GoogleAuthActivity.class);
        // The default of true makes a missing REQUIRES_LOGIN extra fail this check, just as a true
        // value would.
        assertFalse(started.getBooleanExtra("REQUIRES_LOGIN", true));
        GoogleAuthActivity activity = Robolectric.buildActivity(GoogleAuthActivity.class, started).setup().get();
        // Play services is missing here: its sign-out fails, on its own thread, once its error dialogs are closed
        for (Fragment dialog : activity.getSupportFragmentManager().getFragments()) {
            if (dialog instanceof DialogFragment) {
                ((DialogFragment) dialog).getDialog().cancel();
            }
        }
        // This polls up to 100 times, 50 ms apart (about five seconds), idling the main looper on
        // each pass, until the account key is gone.
        for (int i = 0; i < 100 && preferences.contains(accountKey); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(preferences.contains(accountKey));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void driveSignsInThenListsFoldersFirstPagesSearchesAndSorts() throws Exception {
        // The server accepts only d1, and the list opened before sign-in starts out empty.
        start(new DriveServer(folder, 0), "GDRIVE_API_URL").tokens.add("d1");
        ProviderFragment list = Browse.openFromDrawer(R.id.googleDrive);
        assertTrue(list.items.isEmpty());
        signIn(DRIVE_SCOPE, "d1");
        // the list left open loads with the new token
        ScreenTestSupport.idle();
        // The six entries are Beach, Zoo and the four top-level media files.
        assertEquals(6, list.items.size());

        // Case-insensitive name order would page as apple, Beach, clip | pat's, tom's, Zoo. Within
        // each page, folders then move ahead of files, giving Beach, apple, clip and Zoo, pat's,
        // tom's.
        List<MediaItem> root = Browse.page(PROVIDERS + "gdrive", 0, 3, null, "SORT_NAME,SORT_ASCENDING");
        assertEquals(asList("Beach", "apple.jpg", "clip.mp4"), Browse.titles(root));
        assertTrue(root.get(0).isBrowsable() && root.get(1).isPlayable());
        // A folder's media id doubles as its media URI.
        assertEquals(root.get(0).getMediaId(), String.valueOf(root.get(0).getDescription().getMediaUri()));
        // A file's media URI is a downloadable link whose body is the relative path written in
        // setUp.
        assertEquals("apple.jpg", fetch(root.get(1).getDescription().getMediaUri()));
        assertEquals(asList("Zoo", "pat's.jpg", "tom's.mp4"), Browse.titles(Browse.page(PROVIDERS + "gdrive", 1, 3, null, "SORT_NAME,SORT_ASCENDING")));
        // Page 2 of size 3 lies past the six entries and comes back empty.
        assertTrue(Browse.page(PROVIDERS + "gdrive", 2, 3, null, "SORT_NAME,SORT_ASCENDING").isEmpty());
        assertEquals(asList("sea.jpg", "wave.mp4"), Browse.titles(Browse.page(root.get(0).getMediaId(), 0, 30, null, null)));
        // the search is quoted into the query, the sort becomes its order
        assertEquals(asList("tom's.mp4", "pat's.jpg"), Browse.titles(Browse.page(PROVIDERS + "gdrive", 0, 30, "'s", "SORT_NAME,SORT_DESCENDING")));
    }

    @Test
    public void driveDropsARejectedTokenAsksForSignInAgainAndLogsOut() throws Exception {
        DriveServer drive = start(new DriveServer(folder, 0), "GDRIVE_API_URL");
        // This first browse, made with no account, starts the sign-in screen that signIn then
        // takes from the queue.
        Browse.page(PROVIDERS + "gdrive", 0, 30, null, null);
        signIn(DRIVE_SCOPE, "stale");
        // stale is not among the accepted tokens, so browsing returns nothing, the token is
        // dropped from the account manager and the selected account is forgotten.
        assertTrue(Browse.page(PROVIDERS + "gdrive", 0, 30, null, null).isEmpty());
        assertNull(AccountManager.get(app).peekAuthToken(ACCOUNT, DRIVE_SCOPE));
        assertFalse(preferences.contains("SELECTED_ACCOUNT"));

        // The rejection started the sign-in screen again, and the second signIn consumes it.
        drive.tokens.add("d2");
        signIn(DRIVE_SCOPE, "d2");
        assertEquals(6, Browse.page(PROVIDERS + "gdrive", 0, 30, null, null).size());
        // The logout child id returns no items and starts the sign-out screen that signOut drives.
        assertTrue(Browse.page(PROVIDERS + "gdrive/logout", 0, 30, null, null).isEmpty());
        signOut("SELECTED_ACCOUNT");
    }

    @Test
    public void photosSignsInThenListsAlbumsAndTheirMediaAndSignsOutOnARejectedToken() throws Exception {
        PhotosServer photos = start(new PhotosServer(folder, 0), "GOOGLE_PHOTOS_API_URL", "GOOGLE_ACCOUNTS_URL");
        photos.tokens.add("p1");
        // Before sign-in, the root is empty and the sign-in screen is started.
        assertTrue(Browse.page(PROVIDERS + "googlephotos", 0, 1, null, null).isEmpty());
        signIn(PHOTOS_SCOPE, "p1");

        // Page size 1 still yields two albums on page 0, because Auto Backup is placed ahead of
        // the server's first album; page 1 then holds Zoo.
        List<MediaItem> albums = Browse.page(PROVIDERS + "googlephotos", 0, 1, null, null);
        assertEquals(asList("Auto Backup", "Beach"), Browse.titles(albums));
        assertEquals(asList("Zoo"), Browse.titles(Browse.page(PROVIDERS + "googlephotos", 1, 1, null, null)));
        assertTrue(Browse.page(PROVIDERS + "googlephotos", 2, 1, null, null).isEmpty());
        List<MediaItem> beach = Browse.page(albums.get(1).getMediaId(), 0, 1, null, null);
        assertEquals(asList("sea.jpg"), Browse.titles(beach));
        assertEquals("Beach/sea.jpg", fetch(beach.get(0).getDescription().getMediaUri()));
        assertEquals(asList("wave.mp4"), Browse.titles(Browse.page(albums.get(1).getMediaId(), 1, 1, null, null)));
        assertTrue(Browse.page(albums.get(1).getMediaId(), 2, 1, null, null).isEmpty());
        // Auto Backup lists the whole library in case-insensitive relative-path order (apple,
        // Beach/…, clip, pat's, tom's, Zoo/…) and leaves out notes.txt.
        assertEquals(asList("apple.jpg", "sea.jpg", "wave.mp4", "clip.mp4", "pat's.jpg", "tom's.mp4", "lion.png"),
                Browse.titles(Browse.page(albums.get(0).getMediaId(), 0, 30, null, null)));
        // with no albums left, the whole library is still listed
        for (File album : new File[]{new File(folder, "Beach"), new File(folder, "Zoo")}) {
            for (File file : album.listFiles()) {
                file.delete();
            }
            album.delete();
        }
        assertEquals(asList("Auto Backup"), Browse.titles(Browse.page(PROVIDERS + "googlephotos", 0, 30, null, null)));

        // With no accepted tokens, the next browse is rejected, which drops the token and starts
        // the sign-out.
        photos.tokens.clear();
        assertTrue(Browse.page(PROVIDERS + "googlephotos", 0, 30, null, null).isEmpty());
        assertNull(AccountManager.get(app).peekAuthToken(ACCOUNT, PHOTOS_SCOPE));
        signOut("GOOGLE_PHOTOS_SELECTED_ACCOUNT");
        // The stored Google token is cleared along with the selected account.
        assertFalse(preferences.contains("GOOGLE_AUTH_TOKEN"));
    }

    /** Signs in on the Dropbox screen a provider opened: the SDK's sign-in opens the Dropbox site, which comes back with the token. */
    private void signInToDropbox(String token) {
        // The provider's browse started DropboxActivity, which started the SDK's AuthActivity, so
        // both are built from the queued intents in that order.
        ActivityController<DropboxActivity> dropbox = Robolectric.buildActivity(DropboxActivity.class, nextStarted(DropboxActivity.class)).setup();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, nextStarted(AuthActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The state that AuthActivity put in the site's URL must come back in the redirect, so it
        // is read from the view intent it started.
        String state = shadowOf(app).getNextStartedActivity().getData().getQueryParameter("state");
        // The redirect carries the token in oauth_token_secret.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-appkey://1/connect?oauth_token=oauth2:&oauth_token_secret=" + token + "&uid=7&state=" + state)));
        // Pausing and resuming DropboxActivity makes it pick up the SDK's result and finish.
        dropbox.pause().resume();
        assertTrue(dropbox.get().isFinishing());
    }

    @Test
    public void dropboxSignsInThroughItsSdkThenListsAFolderAndItsMediaLinks() throws Exception {
        DropboxServer server = start(new DropboxServer(folder, 0), "DROPBOX_API_URL");
        server.tokens.add("x1");
        ProviderFragment list = Browse.openFromDrawer(R.id.dropBox);
        assertTrue(list.items.isEmpty());
        signInToDropbox("x1");

        // the list left open loads with the new token
        ScreenTestSupport.idle();
        List<MediaItem> root = list.items;
        // Dropbox keeps case-insensitive name order and mixes folders with files, unlike Drive.
        assertEquals(asList("apple.jpg", "Beach", "clip.mp4", "pat's.jpg", "tom's.mp4", "Zoo"), Browse.titles(root));
        // The token delivered by the redirect is stored under DROPBOX_TOKEN.
        assertEquals("x1", preferences.getString("DROPBOX_TOKEN", null));
        List<MediaItem> beach = Browse.page(root.get(1).getMediaId(), 0, 30, null, null);
        assertEquals(asList("sea.jpg", "wave.mp4"), Browse.titles(beach));
        assertEquals("Beach/wave.mp4", fetch(beach.get(1).getDescription().getMediaUri()));

        // a rejected token is dropped with its client, and the user signs in again
        server.tokens.clear();
        // With no accepted token, browsing returns nothing, the stored token is removed and
        // DropboxActivity is started again for the next signInToDropbox.
        assertTrue(Browse.page(PROVIDERS + "dropbox", 0, 30, null, null).isEmpty());
        assertFalse(preferences.contains("DROPBOX_TOKEN"));
        server.tokens.add("x2");
        signInToDropbox("x2");
        assertEquals(6, Browse.page(PROVIDERS + "dropbox", 0, 30, null, null).size());
    }
}
