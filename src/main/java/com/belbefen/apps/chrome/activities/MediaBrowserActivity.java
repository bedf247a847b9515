/*
 * Runs the main media-browsing screen. A navigation drawer opens content providers by content URI,
 * a paste-link fragment or the web browser activity, and a playback-controls fragment is shown or
 * hidden according to the media controller's state. An incoming intent is stored in pendingIntent,
 * in onCreate on a fresh start and in onNewIntent. handlePendingIntent consumes it when the media
 * controller is ready, when a route is selected or when a new intent arrives. A link in the intent
 * is loaded only once the media browser is connected; until then the intent stays pending. Without
 * a link, the "OPEN_APP" preference decides whether to reopen a provider, open history or show the
 * drawer.
 */
package com.belbefen.apps.chrome.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.mediarouter.media.MediaRouter;

import core.lib.common.app.activities.fragments.LoadingFragment;
import core.lib.common.app.activities.fragments.PastLinkFragment;
import core.lib.common.app.activities.DrawerStateListener;
import core.lib.common.app.activities.MediaLoadCallback;
import core.lib.common.app.activities.ProviderServiceConnection;
import core.lib.common.app.managers.MediaRequestManager;

import com.google.android.material.navigation.NavigationView;
import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.activities.fragments.PlaybackControlsFragment;
import com.belbefen.apps.chrome.utils.MediaFileUtils;
import com.veltavo.webbrowser.browser.activity.BrowserActivity;

import java.util.HashMap;
import java.util.List;

public class MediaBrowserActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Intent waiting to be handled. It is set in onCreate and onNewIntent, and handlePendingIntent
     * clears it once there is no link or the media browser is connected.
     */
    public Intent pendingIntent = null;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public PlaybackControlsFragment playbackControlsFragment;
    /**
     * Restored instance state. When it is non-null, handlePendingIntent skips its startup branch,
     * so a recreated activity does not reopen a provider or the drawer.
     */
    public Bundle savedState;

    /**
     * Saves itemId as "LAST_PROVIDER" before dispatching, so open mode 0 can reopen it later. The
     * id is saved even for items that open no provider, such as the web browser or paste link. An
     * id that matches no case is saved but does nothing else.
     */
    private void openDrawerItem(int itemId) {
        preferences.edit().putInt("LAST_PROVIDER", itemId).apply();
        switch (itemId) {
            case R.id.audio:
                openProvider(R.string.audio, "content://com.belbefen.apps.chrome.providers.local.audio");
                break;
            case R.id.dropBox:
                openProvider(R.string.dropBox, "content://com.belbefen.apps.chrome.providers.dropbox");
                break;
            case R.id.explorer:
                openProvider(R.string.fileExplorer, "content://com.belbefen.apps.chrome.providers.local.filesExplorer");
                break;
            case R.id.gallery:
                openProvider(R.string.gallery, "content://com.belbefen.apps.chrome.providers.local.gallery");
                break;
            case R.id.googleDrive:
                openProvider(R.string.googleDrive, "content://com.belbefen.apps.chrome.providers.gdrive");
                break;
            case R.id.googlePlus:
                openProvider(R.string.googlePlus, "content://com.belbefen.apps.chrome.providers.googlephotos");
                break;
            case R.id.history:
                openProvider(R.string.history, "content://com.belbefen.apps.chrome.providers.local.recent");
                break;
            case R.id.iptv:
                openProvider(R.string.iptv, "content://com.belbefen.apps.chrome.providers.local.iptv");
                break;
            case R.id.pastLink:
                // The paste-link fragment is added by tag with no container view and an empty
                // argument bundle.
                Bundle bundle = new Bundle();

                PastLinkFragment fragment = new PastLinkFragment();
                fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().add(fragment, PastLinkFragment.class
                        .getSimpleName()).commitAllowingStateLoss();

                break;
            case R.id.servers:
                openProvider(R.string.servers, "content://com.belbefen.apps.chrome.providers.upnp");
                break;
            case R.id.webBrowser:
                Intent intent = new Intent(this, BrowserActivity.class);
                // REORDER_TO_FRONT brings an existing browser activity forward instead of stacking
                // a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
        }
    }

    /**
     * The data string, when present, is the link to load. Otherwise, and only in a quiet startup
     * state, the open-app preference is applied. The intent is then either cleared or kept for a
     * retry, and a link is loaded only when the media browser is connected and the activity is not
     * finishing.
     */
    private void handlePendingIntent() {
        Intent currentIntent = pendingIntent;
        if (currentIntent == null) {
            return;
        }
        String link = null;
        if (!TextUtils.isEmpty(currentIntent.getDataString())) {
            link = currentIntent.getDataString();
        } else if (currentIntent.getType() == null && !isPlaybackActive() && getSupportFragmentManager()
                .findFragmentByTag(LoadingFragment.class.getSimpleName()) == null && getSupportFragmentManager()
                .findFragmentById(R.id.dummyLayout) == null && savedState == null) {

            // This startup branch runs only when the intent has no MIME type, nothing is playing,
            // no LoadingFragment or dummyLayout fragment exists and the activity was not restored.
            // "OPEN_APP" is stored as a string and defaults to "1".
            int openAppMode = Integer.parseInt(preferences.getString("OPEN_APP", "1"));

            // 0 reopens the last provider, 2 opens history, anything else shows the drawer
            switch (openAppMode) {
                case 0:
                    openDrawerItem(preferences.getInt("LAST_PROVIDER", R.id.gallery));
                    break;
                case 1:
                default:
                    // A non-zero "itemClicked" extra names a drawer item to open directly.
                    // Otherwise the drawer opens, unless the media route chooser dialog fragment
                    // is showing, so the drawer does not cover it.
                    if (pendingIntent.getIntExtra("itemClicked", 0) != 0) {
                        drawerLayout.closeDrawer(navigationView);
                        openDrawerItem(pendingIntent.getIntExtra("itemClicked", 0));
                    } else if (getSupportFragmentManager().
                            findFragmentByTag("android.support.v7.mediarouter:MediaRouteChooserDialogFragment") == null) {
                        drawerLayout.openDrawer(Gravity.START);
                    }
                    break;
                case 2:
                    openDrawerItem(R.id.history);
                    break;
            }
        }
        // The intent is kept in loadedIntent for the load callback, then cleared so later calls such as
        // onRouteSelected or onMediaControllerReady do not reload it.
        Intent loadedIntent = pendingIntent;
        // Example: an intent carrying a link arrives while the browser is disconnected. It stays
        // pending and nothing loads until a later onMediaControllerReady, onRouteSelected or
        // onNewIntent call runs this method again.
        if (TextUtils.isEmpty(link) || getMediaBrowser().isConnected()) {
            pendingIntent = null;
        }
        // Loads only when connected. If not connected, a link stays in pendingIntent until the
        // browser connects.
        if (!TextUtils.isEmpty(link) && !isFinishing() && getMediaBrowser().isConnected()) {
            Bundle params = new Bundle();
            params.putString("FromIntent", link);
            getAnalytics().logEvent("view_item", params);
            Bundle bundle = new Bundle();
            bundle.putInt("DEFAULT_DATA", R.string.loading_media);

            // The loading fragment is added by tag. Its presence also blocks the startup branch
            // above on any later call while it is attached.
            LoadingFragment loadingFragment = new LoadingFragment();
            loadingFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(loadingFragment, LoadingFragment.
                    class.getSimpleName()).commitAllowingStateLoss();

            Bundle defaultParams;
            // The intent's own extras are reused, or a new bundle when it has none. They are
            // marked "FromIntent" and tagged with the selected media route's description, then
            // passed to MediaRequestManager along with a MediaLoadCallback that holds the original
            // intent.
            if (currentIntent.getExtras() == null) {
                defaultParams = new Bundle();
            } else {
                defaultParams = currentIntent.getExtras();
            }
            defaultParams.putBoolean("FromIntent", true);
            defaultParams.putString("DeviceSelected", MediaRouter.getInstance(this).getSelectedRoute().getDescription());
            MediaRequestManager.getInstance(getApplicationContext()).loadMedia(link, defaultParams, new MediaLoadCallback(this, loadedIntent));
        }
    }

    /**
     * Skipped when the activity is finishing. commitAllowingStateLoss lets the hide go through
     * even after state has been saved.
     */
    private void hidePlaybackControls() {
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().hide(playbackControlsFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Controls count as active only when a controller exists with both metadata and a playback
     * state, the state is not NONE, STOPPED or ERROR, and MediaFileUtils.shouldHideControls does
     * not veto it. For example, PAUSED with metadata passes unless shouldHideControls returns true
     * for it.
     */
    private boolean isPlaybackActive() {
        MediaControllerCompat currentController = MediaControllerCompat.getMediaController(this);
        return currentController != null && currentController.getMetadata() != null && currentController.getPlaybackState() != null &&
                currentController.getPlaybackState().getState() != PlaybackStateCompat.STATE_NONE &&
                currentController.getPlaybackState().getState() != PlaybackStateCompat.STATE_STOPPED &&
                currentController.getPlaybackState().getState() != PlaybackStateCompat.STATE_ERROR &&
                !MediaFileUtils.shouldHideControls(this, currentController.getMetadata(), currentController.getPlaybackState().getState());
    }

    /**
     * The controls slide in from the bottom, and the same pair of animations is used for pop
     * transitions.
     */
    private void showPlaybackControls() {
        if (getSupportFragmentManager() != null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction().
                    setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom,
                            R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom).show(playbackControlsFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Links the drawer to this activity. DrawerStateListener receives the drawer header's
     * selectedDeviceName text view.
     */
    @Override
    public void initContent() {
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        TextView selectedDeviceName = navigationView.getHeaderView(0).findViewById(R.id.selectedDeviceName);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerStateListener(this, selectedDeviceName));
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
        }
    }

    /**
     * Syncs the controls with the new controller and registers the fragment's media callback. It
     * then retries the pending intent, because loading a link needs the connection this callback
     * signals.
     */
    @Override
    public void onMediaControllerReady() {
        if (isPlaybackActive()) {
            showPlaybackControls();
        } else {
            hidePlaybackControls();
        }
        if (playbackControlsFragment != null) {
            playbackControlsFragment.registerMediaCallback();
        }
        handlePendingIntent();
    }

    /**
     * Back first closes an open drawer. With an empty fragment back stack, ads are paused before
     * the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            pauseAds();
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * pendingIntent takes the launch intent only on a fresh start. On recreation, savedState is
     * non-null, which keeps handlePendingIntent out of its startup branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            pendingIntent = getIntent();
        }
        savedState = savedInstanceState;
        setContentView(R.layout.activity_base);
    }

    /**
     * The settings item launches SettingsActivity, and every other item goes through
     * openDrawerItem. The drawer closes in both cases.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            openDrawerItem(menuItem.getItemId());
        }
        drawerLayout.closeDrawer(Gravity.START);
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The new intent replaces any pending one and is handled at once. If the browser is not yet
     * connected, its link stays pending.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pendingIntent = intent;
        handlePendingIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // android.R.id.home is the toolbar's up button, which opens the drawer here.
        if (menuItem.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The controls fragment is looked up from the layout on each start, because the show and hide
     * calls below need it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackControlsFragment = (PlaybackControlsFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_playback_controls);
        if (isPlaybackActive()) {
            showPlaybackControls();
        } else {
            hidePlaybackControls();
        }
    }

    /**
     * Queries services that answer the "AllScreenProviders" action. A menu item with label and
     * icon is added for each service whose package name contains this app's package name. Entries
     * lacking serviceInfo or applicationInfo are skipped. Items use Menu.NONE for group, id and
     * order.
     */
    public void addProviderServicesToMenu() {
        HashMap<String, ResolveInfo> servicesByLabel = new HashMap<>();

        Menu menu = navigationView.getMenu();

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> providerServices = packageManager.queryIntentServices(
                new Intent("com.belbefen.apps.chrome.providers.AllScreenProviders"), 0);

        for (ResolveInfo rInfo : providerServices) {
            if (rInfo.serviceInfo != null) {
                if (rInfo.serviceInfo.applicationInfo != null) {
                    String label = rInfo.serviceInfo.loadLabel(packageManager).toString();
                    Drawable icon = rInfo.loadIcon(packageManager);
                    if (rInfo.serviceInfo.packageName.contains(getPackageName())) {
                        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, label).setIcon(icon);
                        servicesByLabel.put(label, rInfo);
                    }
                }
            }
        }
    }

    /**
     * Every playback state change re-runs isPlaybackActive to show or hide the controls.
     */
    @Override
    public void onPlaybackStateChanged(@NonNull PlaybackStateCompat playbackStateCompat) {
        if (isPlaybackActive()) {
            showPlaybackControls();
        } else {
            hidePlaybackControls();
        }
    }

    /**
     * Metadata changes re-evaluate the controls in the same way as state changes.
     */
    @Override
    public void onMediaMetadataChanged(MediaMetadataCompat mediaMetadata) {
        if (isPlaybackActive()) {
            showPlaybackControls();
        } else {
            hidePlaybackControls();
        }
    }

    /**
     * Selecting a route retries the pending intent. The load records the selected route's
     * description.
     */
    @Override
    public void onRouteSelected(MediaRouter.RouteInfo routeInfo) {
        handlePendingIntent();
    }

    /**
     * BIND_AUTO_CREATE starts the provider service if it is not running. The id itemId is handed to the
     * connection.
     */
    public void bindProvider(int itemId, ServiceInfo serviceInfo) {
        bindService(new Intent().setClassName(serviceInfo.packageName,
                serviceInfo.name).setAction("com.belbefen.apps.chrome.providers.AllScreenProviders"), new
                ProviderServiceConnection(this, itemId), Context.BIND_AUTO_CREATE);
    }
}
