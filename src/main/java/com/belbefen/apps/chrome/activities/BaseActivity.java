/*
 * Adds media browsing and casting on top of the base activity. It connects a MediaBrowserCompat to
 * MusicService, tracks media routes that match one custom control category, puts a cast route
 * button in the options menu, and opens content providers as fragments. onCreate builds the
 * router, the selector and the browser. onStart connects the browser, registers a local
 * "DeviceSelected" receiver and starts an active route scan; onStop undoes all three and drops the
 * controller callback. Static helpers such as attachMediaSession let code holding a BaseActivity
 * reach its private steps, and the route, playback and metadata hooks are left empty for
 * subclasses to override.
 */
package com.belbefen.apps.chrome.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.belbefen.apps.chrome.ui.fragments.ProviderFragment;
import com.belbefen.apps.chrome.ui.fragments.GalleryFragment;
import com.belbefen.apps.chrome.ui.fragments.HistoryFragment;
import com.belbefen.apps.chrome.ui.fragments.IptvFragment;
import com.belbefen.apps.chrome.ui.fragments.AudioFragment;
import com.belbefen.apps.chrome.ui.DeviceSelectedReceiver;
import com.belbefen.apps.chrome.ui.MediaRouterCallback;
import com.belbefen.apps.chrome.ui.BrowserConnectionCallback;
import com.belbefen.apps.chrome.ui.MediaControllerCallback;
import com.belbefen.apps.chrome.ui.CastButtonOverlayListener;
import com.belbefen.apps.chrome.ui.MenuItemOverlayListener;
import com.belbefen.apps.chrome.cast.router.CastDialogFactory;
import com.belbefen.apps.chrome.cast.router.CastRouteActionProvider;
import com.belbefen.apps.chrome.cast.router.CastRouteChooserDialogFragment;
import com.belbefen.apps.chrome.media.MediaBrowserProvider;
import com.belbefen.apps.chrome.utils.DeviceUtils;
import com.belbefen.apps.chrome.utils.Logger;

import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.castv3.mediarouter.AllScreenMediaRouteButton;
import com.belbefen.apps.chrome.services.MusicService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public abstract class BaseActivity extends AbstractBaseActivity implements MediaBrowserProvider {

  public static final int REQUEST_CODE_PLAY_SERVICES_RESOLUTION = 8234;
  public MediaRouteSelector routeSelector;
  public MediaRouter mediaRouter;
  public MediaBrowserCompat mediaBrowser;
  public IntroductoryOverlay introOverlay;

  /**
   * Built once with the activity itself, so each callback can call back into this instance.
   */
  public final MediaBrowserCompat.ConnectionCallback connectionCallback = new BrowserConnectionCallback(this);
  public final MediaControllerCompat.Callback controllerCallback = new MediaControllerCallback(this);
  public final MediaRouter.Callback mediaRouterCallback = new MediaRouterCallback(this);
  /**
   * Registered in onStart for the local "DeviceSelected" action and unregistered in onStop.
   */
  public BroadcastReceiver deviceSelectedReceiver = new DeviceSelectedReceiver(this);

  public static IntroductoryOverlay setIntroOverlay(BaseActivity baseActivity, IntroductoryOverlay introOverlay) {
    baseActivity.introOverlay = introOverlay;
    return introOverlay;
  }

  public static void showIntroOverlay(BaseActivity baseActivity) {
    baseActivity.showCastIntroOverlay();
  }

  public static MediaBrowserCompat mediaBrowserOf(BaseActivity baseActivity) {
    return baseActivity.mediaBrowser;
  }

  /**
   * Returns false when DeviceUtils reports Play Services as disabled, or when availability is
   * anything other than SUCCESS. In that second case a resolution dialog appears only if the error
   * can be resolved and the activity is not finishing.
   */
  private boolean checkPlayServices() {
    if (!DeviceUtils.isPlayServicesDisabled()) {
      GoogleApiAvailability api = GoogleApiAvailability.getInstance();
      int resCode = api.isGooglePlayServicesAvailable(this);
      if (resCode != ConnectionResult.SUCCESS) {
        if (api.isUserResolvableError(resCode) && !isFinishing()) {
          api.getErrorDialog(this, resCode, REQUEST_CODE_PLAY_SERVICES_RESOLUTION).show();
        }
        Logger.log("PlayService", "Not installed");
        Logger.log("PlayService unavailable");
        return false;
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * Removes any earlier overlay first so that two are never stacked. It anchors to the R.id.cast
   * button when that button is visible and laid out with a nonzero size. Otherwise it falls back
   * to the toolbar's media_routes menu item under the same size checks, and shows nothing if
   * neither qualifies.
   */
  private void showCastIntroOverlay() {
    if (introOverlay != null) {
      introOverlay.remove();
    }
    AllScreenMediaRouteButton buttonCast = findViewById(R.id.cast);
    if (buttonCast != null
        && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
        && buttonCast.getVisibility() == View.VISIBLE
        && buttonCast.getWidth() > 0
        && buttonCast.getHeight() > 0) {
      introOverlay =
          new IntroductoryOverlay.Builder(this, buttonCast)
              .setTitleText(getString(R.string.touch_to_cast))
              .setSingleTime()
              .setOnOverlayDismissedListener(new CastButtonOverlayListener(this))
              .build();
      introOverlay.show();
    } else if (toolbar != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      MenuItem mediaRouteMenuItem = toolbar.getMenu().findItem(R.id.media_routes);
      if (mediaRouteMenuItem != null
          && mediaRouteMenuItem.isVisible()
          && mediaRouteMenuItem.getActionView().getWidth() > 0
          && mediaRouteMenuItem.getActionView().getHeight() > 0) {
        introOverlay =
            new IntroductoryOverlay.Builder(this, mediaRouteMenuItem)
                .setTitleText(getString(R.string.touch_to_cast))
                .setSingleTime()
                .setOnOverlayDismissedListener(new MenuItemOverlayListener(this))
                .build();
        introOverlay.show();
      }
    }
  }

  /**
   * The four built-in local URIs map to fixed fragments with localized titles. For example, the
   * ".local.audio" URI gives an AudioFragment titled R.string.audio with no arguments, while the
   * gallery gets an empty bundle. Any other URI gets a generic ProviderFragment that keeps the
   * caller's title.
   */
  public void openProvider(String title, String uri) {
    Fragment providerFragment = null;
    String pageTitle = title;
    if (TextUtils.equals(uri, "content://com.belbefen.apps.chrome.providers.local.gallery")) {
      providerFragment = new GalleryFragment();
      providerFragment.setArguments(new Bundle());
      pageTitle = getString(R.string.gallery);
    } else if (TextUtils.equals(uri, "content://com.belbefen.apps.chrome.providers.local.audio")) {
      providerFragment = new AudioFragment();
      pageTitle = getString(R.string.audio);
    } else if (TextUtils.equals(uri, "content://com.belbefen.apps.chrome.providers.local.iptv")) {
      providerFragment = new IptvFragment();
      providerFragment.setArguments(buildProviderArgs(title, uri));
      pageTitle = getString(R.string.iptv);
    } else if (TextUtils.equals(uri, "content://com.belbefen.apps.chrome.providers.local.recent")) {
      providerFragment = new HistoryFragment();
      providerFragment.setArguments(buildProviderArgs(title, uri));
      pageTitle = getString(R.string.history);
    } else {
      providerFragment = createProviderFragment(title, uri);
    }
    showFragment(providerFragment, pageTitle);
  }

  @Override
  public MediaBrowserCompat getMediaBrowser() {
    return mediaBrowser;
  }

  /**
   * True for the default route or a Bluetooth route; needs onCreate to have set mediaRouter.
   */
  public boolean isLocalRoute() {
    return mediaRouter.getSelectedRoute().isDefault()
        || mediaRouter.getSelectedRoute().isBluetooth();
  }

  public void showRouteChooser() {
    MediaRouteChooserDialogFragment dialog = new CastRouteChooserDialogFragment();
    dialog.setRouteSelector(routeSelector);
    Fragment prev =
        getSupportFragmentManager()
            .findFragmentByTag("android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
    // The tag lookup keeps a second chooser dialog from being added while one is already showing.
    // commitAllowingStateLoss lets the add go through even after state has been saved.
    if (prev == null) {
      try {
        getSupportFragmentManager()
            .beginTransaction()
            .add(dialog, "android.support.v7.mediarouter:MediaRouteChooserDialogFragment")
            .commitAllowingStateLoss();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The result is ignored; setup continues even without Play Services.
    checkPlayServices();
    mediaRouter = MediaRouter.getInstance(getApplicationContext());

    // Only routes that advertise this control category match, both for scanning and for the menu
    // button.
    routeSelector =
        new MediaRouteSelector.Builder()
            .addControlCategory("com.belbefen.cast.category.ALLSCREEN")
            .build();

    // Only constructed here; the connection is made in onStart.
    mediaBrowser =
        new MediaBrowserCompat(
            this,
            new ComponentName(this, MusicService.class),
            connectionCallback,
            null); // optional Bundle
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    // Configure the media route button.
    MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_routes);
    // The custom provider and dialog factory share routeSelector with the router scan, so the
    // button reflects the same set of routes.
    MediaRouteActionProvider
        mediaRouteActionProvider =
        new CastRouteActionProvider(this);
    mediaRouteActionProvider.setDialogFactory(new CastDialogFactory());

    mediaRouteActionProvider.setRouteSelector(routeSelector);
    MenuItemCompat.setActionProvider(mediaRouteMenuItem, mediaRouteActionProvider);
    return true;
  }

  @Override
  public void onStart() {
    // Everything, including super.onStart, sits in one try. An exception partway through, for
    // example from connect, skips the receiver and route-callback registration that follow it.
    try {
      super.onStart();
      // Guards against calling connect on a browser that is already connected.
      if (!mediaBrowser.isConnected()) {
        mediaBrowser.connect();
      }

      LocalBroadcastManager.getInstance(this)
          .registerReceiver(deviceSelectedReceiver, new IntentFilter("DeviceSelected"));

      // The active-scan flag keeps discovery running while the activity is started; onStop removes
      // the callback.
      mediaRouter.addCallback(routeSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // The controller only exists once setupMediaController has run, hence the null check before
    // unregistering.
    MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(this);
    if (controllerCompat != null) {
      controllerCompat.unregisterCallback(controllerCallback);
    }
    mediaBrowser.disconnect();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceSelectedReceiver);
    mediaRouter.removeCallback(mediaRouterCallback);
  }

  public static void attachMediaSession(BaseActivity baseActivity, MediaSessionCompat.Token token) {
    baseActivity.setupMediaController(token);
  }

  public void onRouteSelected(MediaRouter.RouteInfo route) {}

  public void onRouteUnselected(MediaRouter.RouteInfo route) {}

  public void onPlaybackStateChanged(@NonNull PlaybackStateCompat playbackStateCompat) {}

  public void onMediaMetadataChanged(MediaMetadataCompat mediaMetadataCompat) {}

  public void showFragment(Fragment fragment, String pageTitle) {
    // The page title is both the back-stack name and the fragment tag.
    replaceFragment(fragment, pageTitle).commitAllowingStateLoss();
  }

  public ProviderFragment createProviderFragment(String title, String uri) {
    ProviderFragment providerFragment = new ProviderFragment();
    providerFragment.setArguments(buildProviderArgs(title, uri));
    return providerFragment;
  }

  /**
   * Builds a controller from the session token, binds it to this activity and registers
   * controllerCallback. It then starts MusicService as a started service and fires
   * onMediaControllerReady. Any exception is printed and the ready hook is skipped.
   */
  private void setupMediaController(MediaSessionCompat.Token token) {
    try {
      MediaControllerCompat mediaController = new MediaControllerCompat(this, token);
      MediaControllerCompat.setMediaController(this, mediaController);
      mediaController.registerCallback(controllerCallback);
      startService(new Intent(getApplicationContext(), MusicService.class));
      onMediaControllerReady();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void onMediaControllerReady(){

  }
  public void openProvider(int titleRes, String uri) {
    openProvider(getString(titleRes), uri);
  }

  /**
   * Seeds the bundle with "URI" and "TITLE", then calls "getProviderBundle" on the provider at the
   * URL-decoded URI, passing the seed. Whatever the provider returns replaces the bundle; if the
   * call throws, the seed bundle is returned unchanged.
   */
  public Bundle buildProviderArgs(String title, String uri) {
    Bundle args = new Bundle();
    args.putString("URI", uri);
    args.putString("TITLE", title);

    try {
      args = getContentResolver().call(Uri.parse(URLDecoder.decode(uri, "UTF-8")),
          "getProviderBundle", null, args);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (Exception ex) {
      Logger.log(uri);
      Logger.logException(ex);
    }
    return args;
  }
}
