/*
 * Provides the shared base of the browser screens. On creation it injects the preferences and
 * loads the default shared preferences before the platform creation step. It adds the browser menu
 * to the options panel and sets up the action bar each time a toolbar is set. It decides from the
 * media controller's state whether the mini playback controls should show, and shows or hides
 * their fragment. It also opens the cast route chooser, handles drawer entries and restarts or
 * switches screens, while subclasses get media controller and route events through the abstract
 * callbacks.
 */
package com.veltavo.webbrowser.browser.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Menu;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.media.MediaRouter;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.activities.CastApplication;
import com.belbefen.apps.chrome.activities.fragments.PlaybackControlsFragment;
import com.belbefen.apps.chrome.utils.MediaFileUtils;

import history.HistoryModel;
import javax.inject.Inject;
import preferences.AppPreferences;
import utils.SessionConnector;
import utils.WebUtils;

/**
 * Base of the browser screens: the browser's settings, its options menu, the mini playback controls
 * and the cast route chooser.
 */
public abstract class ThemableBrowserActivity extends AppCompatActivity {
    /**
     * The chooser dialog is added under this tag, and showRouteChooser looks the tag up so a
     * second chooser is not stacked on the first.
     */
    private static final String CHOOSER_TAG = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";
    @Inject
    public AppPreferences mPreferences;
    /**
     * Set in onCreate before the superclass creation runs.
     */
    public SharedPreferences mSharedPreferences;
    /** The mini playback controls, found once the layout is up. */
    public PlaybackControlsFragment mControlsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection and preference loading come before super.onCreate, so both fields are already
        // set while the superclass creates the screen.
        CastApplication.getAppComponent().inject(this);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, @NonNull Menu menu) {
        // The browser's items are in the menu before onCreateOptionsMenu looks them up.
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            getMenuInflater().inflate(R.menu.browser, menu);
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Because every toolbar passes through here, each one gets the drawer indicator as soon as
        // it is set.
        configureActionBar();
    }

    /** Sets up the action bar once the toolbar is in place. */
    public void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // There is no action bar until a toolbar has been set, and then the indicator is skipped.
        if (actionBar != null) actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
    }

    /** Brings a toolbar hidden by scrolling back. */
    public void resetToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.show();
    }

    /** A drawer entry the browser does not handle itself: history is cleared here, the rest opens on the launcher screen. */
    public void handleDrawerAction(int actionId) {
        if (actionId == R.id.clear_history) {
            WebUtils.clearHistory(this, new HistoryModel(this));
        } else if (actionId == R.id.rateus) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } else {
            Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launcher != null) {
                // REORDER_TO_FRONT brings a running launcher screen forward instead of stacking a
                // new one, and itemClicked carries the drawer id for that screen to act on. If the
                // package has no launch intent, nothing happens.
                startActivity(launcher.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("itemClicked", actionId));
            }
        }
    }

    public boolean shouldShowControls() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        // The controls stay hidden when there is no controller, no metadata or no playback state.
        if (controller == null || controller.getMetadata() == null || controller.getPlaybackState() == null) return false;
        int state = controller.getPlaybackState().getState();
        // Example: with metadata present, STATE_PAUSED shows the controls unless
        // MediaFileUtils.shouldHideControls says to hide them, while STATE_STOPPED, STATE_NONE and
        // STATE_ERROR always hide them.
        return state != PlaybackStateCompat.STATE_NONE && state != PlaybackStateCompat.STATE_STOPPED
                && state != PlaybackStateCompat.STATE_ERROR
                && !MediaFileUtils.shouldHideControls(this, controller.getMetadata(), state);
    }

    public void showPlaybackControls() {
        // The transaction runs only when the fragment exists, is currently hidden and the screen
        // is not finishing. commitAllowingStateLoss lets it go through even after the screen's
        // state has been saved.
        if (mControlsFragment != null && mControlsFragment.isHidden() && !isFinishing()) {
            getSupportFragmentManager().beginTransaction().show(mControlsFragment).commitAllowingStateLoss();
        }
    }

    public void hidePlaybackControls() {
        if (mControlsFragment != null && !mControlsFragment.isHidden() && !isFinishing()) {
            getSupportFragmentManager().beginTransaction().hide(mControlsFragment).commitAllowingStateLoss();
        }
    }

    /** No receiver is selected: playback stays on this device. */
    public boolean isDisconnected() {
        return MediaRouter.getInstance(this).getSelectedRoute().isDefault();
    }

    public void showRouteChooser() {
        if (getSupportFragmentManager().findFragmentByTag(CHOOSER_TAG) == null) {
            MediaRouteChooserDialogFragment chooser = new MediaRouteChooserDialogFragment();
            // Only receivers that match SessionConnector.SELECTOR are listed in the chooser.
            chooser.setRouteSelector(SessionConnector.SELECTOR);
            getSupportFragmentManager().beginTransaction().add(chooser, CHOOSER_TAG).commitAllowingStateLoss();
        }
    }

    public boolean isTablet() {
        // The smallest screen width in dp is compared with 600. A 411 dp phone gives false, and a
        // 600 dp tablet gives true.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Opens the other browser screen in place of this one. */
    public void switchActivity(Class<?> screen) {
        startActivity(new Intent(this, screen));
        finish();
    }

    public void exitApplication() {
        // Closes this screen and every screen below it in the task that shares its affinity.
        finishAffinity();
    }

    public void restart() {
        finish();
        // getClass() gives the concrete subclass, so a subclass restarts as itself.
        startActivity(new Intent(this, getClass()));
    }

    public abstract void onMediaControllerConnected();

    public abstract void onMetadataChanged(MediaMetadataCompat metadata);

    public abstract void onPlaybackStateChanged(@NonNull PlaybackStateCompat state);

    public abstract void onRouteSelected(MediaRouter.RouteInfo route);
}
