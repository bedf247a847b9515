/*
 * Hosts the browser screen: a toolbar with a search box, a navigation drawer, a frame that holds
 * the current tab's view, a media-search progress control and playback controls. User input from
 * menu items, key shortcuts, search-box events and swipes is turned into calls on mPresenter and
 * mTabsManager. Those components call back through the UIController methods to swap the tab view,
 * update the URL, progress and navigation icons, and notify the tabs view. onCreate injects
 * dependencies, binds views and builds the tabs manager and presenter before initialize() wires
 * the toolbar. onResume reapplies preferences, registers the network receiver and, once tabs are
 * ready, handles the pending intent. Toolbar movement and the web view's offset stay in step
 * through setWebViewTranslation, which also decides whether playback controls show.
 */
package com.veltavo.webbrowser.browser.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.media.MediaRouter;
import androidx.palette.graphics.Palette;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.anthonycr.progress.AnimatedProgressBar;
import com.connectsdk.model.CastMediaInfo;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.utils.Logger;
import com.veltavo.FakeLauncherActivity;
import com.belbefen.apps.chrome.activities.CastApplication;
import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.activities.fragments.PlaybackControlsFragment;
import com.veltavo.providers.MediaInfoProvider;
import com.veltavo.views.MediaSearchProgress;
import com.veltavo.webbrowser.IncognitoActivity;
import com.veltavo.webbrowser.browser.fragment.DrawerFragment;
import com.veltavo.webbrowser.browser.fragment.TabsFragment;
import com.veltavo.webbrowser.reading.activity.ReadingActivity;
import com.veltavo.webbrowser.receiver.NetworkReceiver;
import com.veltavo.webbrowser.settings.activity.SettingsActivity;
import com.veltavo.webbrowser.view.SearchView;

import fragments.MediaDialog;
import fragments.ReportDialog;

import i.Scheduler;
import i.ItemCallback;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import browser.BookmarksView;
import browser.BrowserPresenter;
import browser.SearchBoxModel;
import browser.TabsManager;
import browser.TabsView;
import browser.UIController;

import utils.DrawableUtils;
import utils.IntentUtils;
import utils.Preconditions;
import utils.SessionConnector;
import utils.ThemeUtils;
import utils.UrlUtils;
import utils.Utils;
import utils.WebUtils;

import ui.BrowserTab;
import ui.Handlers;
import ui.SearchViewTouchListener;

import pages.BookmarkPage;
import pages.DownloadsPage;
import pages.HistoryPage;
import pages.MostVisitedPage;
import pages.StartPage;

import bookmark.BookmarkUiController;

import history.HistoryModel;

import dialog.BrowserDialog;
import dialog.BrowserDialogBuilder;

import database.BookmarkManager;

import search.SearchEngineProvider;
import search.SuggestionsAdapter;

import model.HistoryItem;

import helpers.MediaUtils;

import javax.inject.Inject;

import permissions.PermissionDispatcher;

import network.NetworkTabDialog;

/**
 * The main activity which controls the user interface of the browser.
 */
public class BrowserActivity extends ThemableBrowserActivity implements UIController, BookmarkUiController,
        View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
	public static final String TAG = "BrowserActivity";
	/**
	 * Action string that isPanicTrigger compares with the intent action; an intent carrying it
	 * makes initialize run panicClean instead of setting up tabs.
	 */
	public static final String INTENT_PANIC_TRIGGER = "info.guardianproject.panic.action.TRIGGER";
	/**
	 * Fragment tags that initialize and initializePreferences use to look up drawer fragments
	 * already held by the fragment manager.
	 */
	public static final String TAG_BOOKMARK_FRAGMENT = "TAG_BOOKMARK_FRAGMENT";
	public static final String TAG_TABS_FRAGMENT = "TAG_TABS_FRAGMENT";
	/**
	 * The only action in the filter registered for mNetworkReceiver in onResume.
	 */
	public static final String NETWORK_BROADCAST_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	// Layout
	@BindView(R.id.ui_layout)
	ViewGroup mUiLayout;
	@BindView(R.id.drawer_layout)
	DrawerLayout mDrawerLayout;
	@BindView(R.id.toolbar_layout)
	ViewGroup mToolbarLayout;
	@BindView(R.id.toolbar)
	Toolbar mToolbar;
	@BindView(R.id.progress_view)
	AnimatedProgressBar mProgressBar;
	@BindView(R.id.content_frame)
	FrameLayout mBrowserFrame;
	@BindView(R.id.navigation_view)
    NavigationView mNavigationView;
	@BindView(R.id.search_bar)
    RelativeLayout mSearchBar;
	/**
	 * initialize assigns this the same view as mSearch; its background is tinted with
	 * getSearchBarColor, both at setup and during toolbar color animations.
	 */
	public View mSearchBackground;
	public SearchView mSearch;
	public AppCompatImageView mArrowImage;
	public AppCompatImageView mDrawerImage;
	/**
	 * Device SDK level, read once when the class loads; initialize and onActivityResult branch on
	 * it.
	 */
	public static final int API = Build.VERSION.SDK_INT;
	/**
	 * Fills the parent in both width and height.
	 */
	public static final ViewGroup.LayoutParams MATCH_PARENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * Layout used both to add the full-screen container to the decor view and to put the page's
	 * custom view inside that container.
	 */
	public static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * Created in onCreate before initialize; most methods dereference it without a null check, so
	 * they rely on onCreate having run.
	 */
	public TabsManager mTabsManager;
	// Managers/Helpers
	public BrowserPresenter mPresenter;
	/**
	 * Both views are created anew on each initialize call and receive the tab and bookmark
	 * notifications that the presenter triggers through this activity.
	 */
	public TabsView mTabsView;
	public BookmarksView mBookmarksView;
	public SuggestionsAdapter mSuggestionsAdapter;
	// Views
	@Nullable
	public View mCurrentView;
	/**
	 * Full-screen custom view state: a non-null mCustomView means one is showing.
	 * onShowCustomViewWithOrientation refuses a second one, and onHideCustomView clears all four
	 * fields.
	 */
	public FrameLayout mFullscreenContainer;
	public View mCustomView;
	public LinearLayout mFollowingLayout;
	public WebChromeClient.CustomViewCallback mCustomViewCallback;
	// File chooser callbacks
	public ValueCallback<Uri> mUploadMessage;
	public ValueCallback<Uri[]> mFilePathCallback;
	// Video
	public VideoView mVideoView;
	/**
	 * initializePreferences resets it to false on each resume. When true, the toolbar overlays the
	 * web view and setWebViewTranslation moves the web view itself.
	 */
	public boolean mFullScreen;
	public boolean mDarkTheme;
	public boolean mShowTabsInDrawer;
	public boolean mLayoutPreference;
	// The current ui visibility
	public boolean mIsFullScreen = false;
	public boolean mIsImmersive = false;
	// The video orientation
	public int mOriginalOrientation;
	public int mBackgroundColor;
	public int mIconColor;
	public int mDisabledIconColor;
	// The current theme color
	public int mCurrentUiColor = Color.BLACK;
	/**
	 * Set on back key down; onKeyUp compares the time since then with the long-press timeout.
	 */
	public long mKeyDownStartTime;
	public int mDrawerButtonWidth;
	public int mArrowButtonWidth;
	/**
	 * Query URL prefix of the current search engine, refreshed in initializePreferences;
	 * searchTheWeb appends %s to it to form a template.
	 */
	public String mSearchUrl;
	public String mUntitledTitle;
	public String mCameraPhotoPath;
	/**
	 * Page URL of the media search last started, set in searchMedia and cleared as soon as a
	 * result arrives.
	 */
	public String mMediaSearchUrl;
	/**
	 * Set in onCreateOptionsMenu; updateBackButton and updateForwardButton tint these items only
	 * when they exist.
	 */
	public MenuItem mBackMenuItem;
	public MenuItem mForwardMenuItem;
	public MenuItem mForwardItem;
	public Menu mMenu;
	public Bitmap mWebpageBitmap;
	public MediaSearchProgress mMediaSearchProgress;
	/**
	 * mIcon always points at whichever of the other icons is drawn at the end of the search box,
	 * and SearchListener.onTouch uses its width to size the tap area.
	 */
	public Drawable mDeleteIcon;
	public Drawable mRefreshIcon;
	public Drawable mClearIcon;
	public Drawable mIcon;
	/**
	 * One drawable reused as the window background when tabs live in the drawer, so color
	 * animations only change its color.
	 */
	public final ColorDrawable mBackground = new ColorDrawable();
	public LinearLayout.LayoutParams mSearchLayoutParams;
	@Inject
	public BookmarkManager mBookmarkManager;
	@Inject
	public HistoryModel mHistoryModel;
	@Inject
	public SessionConnector mSessionConnector;
	@Inject
	public BrowserDialogBuilder mDialogBuilder;
	@Inject
	public SearchBoxModel mSearchBoxModel;
	@Inject
	public SearchEngineProvider mSearchEngineProvider;
	/**
	 * Opens the close dialog for the current tab's position; showCloseDialog returns at once for a
	 * negative position.
	 */
	public final Runnable mCloseCurrentTabRunnable = new Runnable() {
        @Override
        public void run() {
            BrowserTab tab = mTabsManager.getCurrentTab();
            showCloseDialog(mTabsManager.positionOf(tab));
        }
    };
	public String mCurrentTitle = "";
	/**
	 * Set by newTab; onPostResume then pops the whole fragment back stack and clears the flag, so
	 * a newly opened tab is not left hidden behind a fragment.
	 */
	public boolean mNewTabRequested;
	/**
	 * Moves from 10 pixels above to its resting place, with no horizontal movement;
	 * setupShakeAnimation sets its timing.
	 */
	public TranslateAnimation mShakeAnimation = new TranslateAnimation(0.0F, 0.0F, -10.0F, 0.0F);
	/**
	 * Registered on the application context in onResume and unregistered in onPause; it passes
	 * each connectivity change on to every tab through the tabs manager.
	 */
	public final NetworkReceiver mNetworkReceiver = new NetworkReceiver() {
		@Override
		public void onConnectivityChange(boolean isConnected) {
			Log.d(TAG, "Network Connected: " + isConnected);
			mTabsManager.notifyConnectionStatus(isConnected);
		}
	};
	/**
	 * Time of the previous back press that could quit, used by onBackPressed for the double-press
	 * rule.
	 */
	public long mLastBackPressTime;

	/**
	 * Call to run an {@link Runnable} the next time this {@link View}'s layout is performed.
	 *
	 * @param runnable the {@link Runnable} to run during the next layout cycle.
	 */
	public static void doOnLayout(@NonNull final View view, @NonNull final Runnable runnable) {
		// Global layout fires on every layout pass, so the listener removes itself before running
		// the runnable; the runnable therefore runs once, after the next pass.
		view.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					runnable.run();
				}
			});
	}

	/**
	 * Null-safe: a missing intent or one with a different or null action gives false.
	 */
	public static boolean isPanicTrigger(@Nullable Intent intent) {
		return intent != null && INTENT_PANIC_TRIGGER.equals(intent.getAction());
	}

	/**
	 * Switches the action bar between the browser toolbar and the fragment title bar.
	 *
	 * @param actionBar The ActionBar of the activity.
	 */
	private void updateActionBarForBackStack(ActionBar actionBar) {
		// An empty back stack means the browser itself is showing: the custom toolbar content and
		// progress bar come back and the tab's WebView and timers resume. Otherwise a fragment
		// covers the page, so the WebView pauses (pauseTimers is global to all WebViews in the
		// process) and the action bar shows a title with the drawer icon as home.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			mProgressBar.setVisibility(View.VISIBLE);
			if (mTabsManager.getCurrentTab() != null &&
                    mTabsManager.getCurrentTab().getWebView() != null) {
                mTabsManager.getCurrentTab().getWebView().onResume();
                mTabsManager.getCurrentTab().getWebView().resumeTimers();
            }
			// Dropping the following layout means setWebViewTranslation stops moving it once the
			// browser is back in front.
			mFollowingLayout = null;
		} else {
            if (mTabsManager.getCurrentTab() != null &&
                    mTabsManager.getCurrentTab().getWebView() != null) {
                mTabsManager.getCurrentTab().getWebView().onPause();
                mTabsManager.getCurrentTab().getWebView().pauseTimers();
            }
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
			actionBar.setDisplayHomeAsUpEnabled(true);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Searches the current page for media unless the keyboard is shown.
	 */
	private void onMediaSearchRequested() {
		// Nothing happens with no current tab, or while isKeyboardShown reports the soft keyboard
		// taking over a quarter of the screen.
		if (mTabsManager.getCurrentTab() != null) {
			if (!isKeyboardShown()) {
                this.searchMedia(mTabsManager.getCurrentTab().getUrl(), new Bundle());
		    }
		}
	}

	/**
	 * Handles the result of a media search.
	 */
	private void onMediaInfoResult(String pageUrl, Bundle extras, String key, List<CastMediaInfo> mediaInfo, Bundle result) {
		// Acts on one provider result for pageUrl. A non-empty list opens the media browser, asks
		// for a route or starts casting. An empty list shows a snackbar with a report action.
		// Results that arrive after the activity started finishing are ignored.
		try {
			// Cleared before any branch, so the search counts as finished whatever the outcome,
			// including an exception below.
			mMediaSearchUrl = null;

			if (!isFinishing()) {
				if (mediaInfo.size() > 0) {
					// A result is only acted on when the page named in result matches and no
					// MediaDialog is already showing.
					if (TextUtils.equals(pageUrl, result.getString(MediaInfoProvider.SOURCE_URL)) && getSupportFragmentManager().findFragmentByTag(MediaDialog.class.getSimpleName()) == null) {
						// With no route connected, the LOCAL_PLAYBACK preference (default true)
						// chooses between playing in MediaBrowserActivity with the page URL and
						// extras and showing the route chooser.
						if (isDisconnected()) {
							if (mSharedPreferences.getBoolean("LOCAL_PLAYBACK", true)) {
								Intent intent = new Intent(this, MediaBrowserActivity.class);
								intent.setData(Uri.parse(pageUrl));
								intent.putExtras(extras);
								intent.setAction(Intent.ACTION_VIEW);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(intent);
							} else {
								showRouteChooser();
							}
						} else if (result.getBoolean("AUTO_PLAY")) {
								CastMediaInfo media = mediaInfo.get(0);
                                MediaControllerCompat.getMediaController(this).addQueueItem(MediaUtils.toMediaMetadata(media).getDescription(), -1);

								Logger.log("MediaControllerCompat 7");
                                MediaControllerCompat.getMediaController(this).getTransportControls().playFromMediaId(media.getUrl(), null);
						} else {
							// Connected but not auto-play: the media browser screen is brought to
							// the front with the same page and extras, reusing an existing
							// instance thanks to REORDER_TO_FRONT.
							Intent intent = new Intent(this, MediaBrowserActivity.class);
							intent.setData(Uri.parse(pageUrl));
							intent.putExtras(extras);
							intent.setAction(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
						}
					}
				}  else {
					// Empty result: the snackbar needs the content view as its anchor, so without
					// one the error is only logged.
					View contentView = findViewById(android.R.id.content);

					if (contentView == null) {
						Log.e(TAG, "showSnackbar", new NullPointerException("Unable to find android.R.id.content"));
						return;
					}

					Snackbar.make(contentView, R.string.no_media_browser, Snackbar.LENGTH_SHORT)
							.setAction(R.string.report, new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Fragment fragment = new ReportDialog();
									Bundle args = new Bundle();

									// The report text holds the tab URL and, when a WebView
									// exists, its original URL on a second line, e.g. "Url = a"
									// then "Orig = b"; with no tab, the dialog gets empty
									// arguments.
									if (mTabsManager.getCurrentTab() != null) {
										String url = "Url = " + mTabsManager.getCurrentTab().getUrl();
										if (mTabsManager.getCurrentTab().getWebView() != null) {
											url += "\nOrig = " + mTabsManager.getCurrentTab().getWebView().getOriginalUrl();
										}
										args.putString("DEFAULT_DATA", url);
									}

									fragment.setArguments(args);
									// The report dialog is added without a container;
									// commitAllowingStateLoss lets this succeed even after state
									// was saved, at the cost of the dialog not surviving a
									// restore.
									getSupportFragmentManager().beginTransaction()
											.add(fragment, ReportDialog.class.getSimpleName())
											.commitAllowingStateLoss();
								}
							})
							.show();
				}
			}
		} catch (Exception e) {
			// Failures anywhere in result handling are logged here and not rethrown to the
			// provider.
			Logger.logException(e);
		}
	}

	/**
	 * A null view, or one not attached to a ViewGroup, is left as is.
	 */
	public static void removeViewFromParent(@Nullable View view) {
		if (view == null) {
			return;
		}
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(view);
		}
	}

	@Override
	public void closeTabAt(int position) {
		// Closing goes through the presenter, which then reports back through notifyTabViewRemoved
		// and the other tab callbacks.
		mPresenter.deleteTab(position);
	}

	@Override
	public void changeToolbarBackground(@NonNull Bitmap favicon, @Nullable final Drawable tabBackground) {
		// Extracts a vibrant color from the favicon off the main thread and then animates the
		// toolbar, the search bar tint and either the window background or the tab background
		// toward it over 300 ms.
		final int defaultColor = ContextCompat.getColor(this, R.color.white);
		if (mCurrentUiColor == Color.BLACK) {
			mCurrentUiColor = defaultColor;
		}
		Palette.from(favicon).generate(new Palette.PaletteAsyncListener() {
			@Override
			public void onGenerated(@Nullable Palette palette) {
				// fall back to the default color when the favicon gives no vibrant color
				final int finalColor = palette != null ? palette.getVibrantColor(defaultColor) : defaultColor;
				// Read when the palette is ready, not when the call was made, so the animation
				// starts from whatever color is showing at that moment.
				final int startColor = mCurrentUiColor;
				Animation animation = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						final int animatedColor = DrawableUtils.mixColor(interpolatedTime, startColor, finalColor);
						// With tabs in the drawer there is no tab strip, so the window background
						// follows the color; otherwise only the given tab background drawable is
						// tinted.
						if (mShowTabsInDrawer) {
							mBackground.setColor(animatedColor);
							getWindow().setBackgroundDrawable(mBackground);
						} else if (tabBackground != null) {
							tabBackground.setColorFilter(animatedColor, PorterDuff.Mode.SRC_IN);
						}
						// Stored on every frame, so a later animation that interrupts this one
						// starts from the color reached, not from the old target.
						mCurrentUiColor = animatedColor;
						mToolbarLayout.setBackgroundColor(animatedColor);
						mSearchBackground.getBackground().setColorFilter(
								getSearchBarColor(animatedColor, defaultColor), PorterDuff.Mode.SRC_IN);
					}
				};
				animation.setDuration(300);
				mToolbarLayout.startAnimation(animation);
			}
		});
	}

	@Override
	public void notifyTabViewRemoved(int position) {
		Log.d(TAG, "Notify Tab Removed: " + position);
		mTabsView.tabRemoved(position);
	}

	@Override
	public void showFileChooser(ValueCallback<Uri[]> filePathCallback) {
		// A callback still pending from an earlier request is answered with null first, so the
		// page's earlier request is not left waiting forever.
		if (mFilePathCallback != null) {
			mFilePathCallback.onReceiveValue(null);
		}
		mFilePathCallback = filePathCallback;

		Intent takePictureIntent = null;
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = Utils.createImageFile();
				cameraIntent.putExtra("PhotoPath", mCameraPhotoPath);
			} catch (IOException ex) {
				Log.e(TAG, "Unable to create Image File", ex);
			}

			// The camera choice is offered with an output file only when one could be created; its
			// path is kept in mCameraPhotoPath for onActivityResult.
			if (photoFile != null) {
				mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				takePictureIntent = cameraIntent;
			}
		} else {
			takePictureIntent = cameraIntent;
		}

		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("*/*");

		// The camera intent, when present, is added as an extra initial choice next to the generic
		// "open any file" content picker.
		Intent[] intentArray = takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[0];

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

		// Request code 1 is the only code onActivityResult treats as a file chooser result.
		startActivityForResult(chooserIntent, 1);
	}

	/**
	 * The write runs on the io scheduler and the result is handled on the main thread. Suggestions
	 * and the bookmark view are refreshed only when the manager reports true, but the toast is
	 * shown either way.
	 */
	public void addBookmark(String title, final String url) {
		final HistoryItem item = new HistoryItem(url, title);
		mBookmarkManager.addBookmark(item).subscribeOn(Scheduler.io()).observeOn(Scheduler.main()).subscribe(new ItemCallback<Boolean>() {
			@Override
			public void onItem(@Nullable Boolean value) {
				if (Boolean.TRUE.equals(value)) {
					mSuggestionsAdapter.refreshBookmarks();
					mBookmarksView.handleUpdatedUrl(url);
				}
				Utils.showToast(BrowserActivity.this, "Bookmark added");
			}
		});
	}

	@Override
	public void historyButtonClicked() {
		openHistory();
	}

	public void addItemToHistory(@Nullable final String title, @NonNull final String url) {
		// URLs that UrlUtils.isSpecialUrl flags are never recorded in history.
		if (UrlUtils.isSpecialUrl(url)) {
			return;
		}
		if (mTabsManager.getCurrentTab() != null) {
			// Recording a visit clears the tab's media-search flag that searchMedia sets.
			mTabsManager.getCurrentTab().searchingMedia = false;
		}
		// The history write is fire-and-forget on the io scheduler; a failure is only logged.
		mHistoryModel.visitHistoryItem(url, title).subscribeOn(Scheduler.io()).subscribe(new i.ErrorCallback() {
			@Override
			public void onError(@NonNull Throwable e) {
				Log.e(TAG, "Exception while updating history", e);
			}
		});
	}

	@Override
	public void playMediaFromUrl(String query) {

		// Only queries starting with "http" (which also covers https) are tried; the provider maps
		// the query to a media URL, and an empty mapping stops here.
		if (!TextUtils.isEmpty(query) && query.startsWith("http")) {
			String mediaUrl = MediaInfoProvider.getInstance(this).getMediaUrl(query);
			if (TextUtils.isEmpty(mediaUrl)) {
				return;
			}

			Bundle bundle = new Bundle();
			// AUTO_PLAY makes onMediaInfoResult queue and play the first found item right away
			// when a route is connected.
			bundle.putBoolean("AUTO_PLAY", true);
			searchMedia(mediaUrl, bundle);
		}
	}

	/**
	 * The layout starts offset by the toolbar's current height so it sits below it;
	 * setWebViewTranslation keeps moving it with the toolbar until it is cleared.
	 */
	public void setFollowingLayout(LinearLayout layout) {
		this.mFollowingLayout = layout;
		if (layout != null) {
			layout.setTranslationY(mToolbarLayout.getHeight());
		}
		setToolbarVisible(true);
	}

	/** Closes all tabs and finishes the activity. */
	@Override
	public void closeBrowser() {
		// Cleanup reads the current tab, so it runs before shutdown. The tab count is read before
		// shutdown too: the tabs view is then told to remove position 0 that many times, e.g.
		// three tabs give three removals of position 0.
		mBrowserFrame.setBackgroundColor(mBackgroundColor);
		removeViewFromParent(mCurrentView);

		performExitCleanUp();
		final int size = mTabsManager.size();
		mTabsManager.shutdown();
		mCurrentView = null;
		for (int n = 0; n < size; n++) {
			mTabsView.tabRemoved(0);
		}
		finish();
	}

	public void setToolbarVisible(boolean visible) {
		if (visible) {
			showActionBar();
		} else {
			hideActionBar();
		}
	}

	@Override
	public void bookmarkItemClicked(@NonNull HistoryItem item) {
		mPresenter.loadUrlInCurrentView(item.getUrl());
		Handlers.MAIN.postDelayed(new Runnable() {
			@Override
			public void run() {

			}
		}, 150);
	}

	/**
	 * 100 ms per run with 3 repeats after the first run gives 4 runs, about 400 ms in all.
	 */
	public void setupShakeAnimation() {
        mShakeAnimation.setDuration(100);
        mShakeAnimation.setRepeatCount(3);
        mShakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                animation.cancel();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

	@Override
	public void bookmarkButtonClicked() {
		// Toggles the current page's bookmark: the lookup runs on io, and the result picks delete
		// or add on the main thread. Pages with no URL or a special URL are ignored.
		final BrowserTab tab = mTabsManager.getCurrentTab();
		final String url = tab != null ? tab.getUrl() : null;
		final String title = tab != null ? tab.getTitle() : null;
		if (url == null) {
			return;
		}
		if (!UrlUtils.isSpecialUrl(url)) {
			mBookmarkManager.isBookmark(url).subscribeOn(Scheduler.io()).observeOn(Scheduler.main())
			.subscribe(new ItemCallback<Boolean>() {
				@Override
				public void onItem(@Nullable Boolean value) {
					if (Boolean.TRUE.equals(value)) {
						deleteBookmark(title, url);
					} else {
						addBookmark(title, url);
					}
				}
			});
		}
	}

	@Override
	public void onMediaControllerConnected() {
		// Control visibility is recomputed on every media session event; this method and the two
		// after it share the same show-or-hide rule.
		if (shouldShowControls()) {
			showPlaybackControls();
		} else {
			hidePlaybackControls();
		}

        // The controls fragment is looked up in onStart, so it may still be null here.
        if (mControlsFragment != null) {
            mControlsFragment.registerMediaCallback();
        }
	}

	public void clearMediaList() {
		if (mTabsManager.getCurrentTab() != null) {
			mTabsManager.getCurrentTab().getMediaSources().clear();
		}
	}

	@Override
	public void onMetadataChanged(MediaMetadataCompat mediaMetadataCompat) {
		if (shouldShowControls()) {
			showPlaybackControls();
		} else {
			hidePlaybackControls();
		}
	}

	/** Shows the regular toolbar and menu again after the search box lost focus. */
	public void showNormalMenu(Menu menu) {
		if (menu != null) {
			// Undoes hideMenuForSearch: the toolbar buttons come back and every item except
			// incognito and add-to-homescreen is shown.
			mDrawerImage.setVisibility(View.VISIBLE);
			mArrowImage.setVisibility(View.VISIBLE);

			for (int index = 0; index < menu.size(); index++) {
				if (menu.getItem(index).getItemId() != R.id.action_incognito &&
						menu.getItem(index).getItemId() != R.id.action_add_to_homescreen) {
					menu.getItem(index).setVisible(true);
				} else {
					menu.getItem(index).setVisible(false);
				}
			}

			mSearchLayoutParams = (LinearLayout.LayoutParams) mSearch.getLayoutParams();
			// Margins are plain pixel values (12, 12, 5, 12), not dp.
			mSearchLayoutParams.setMargins(12, 12, 5, 12);
			mSearch.setLayoutParams(mSearchLayoutParams);

			// The progress view is hidden only when no visibility was stored in its tag and it is
			// not already visible; in every other case it is shown.
			if (mMediaSearchProgress.getTag() == null && mMediaSearchProgress.getVisibility() != View.VISIBLE) {
				mMediaSearchProgress.setVisibility(View.GONE);
			} else {
				mMediaSearchProgress.setVisibility(View.VISIBLE);
			}
			// The resulting visibility is stored in the tag, which hideMenuForSearch reads next
			// time.
			mMediaSearchProgress.setTag(mMediaSearchProgress.getVisibility());

			// The network tab item stays hidden even in the normal menu.
			menu.findItem(R.id.showNetworkTab).setVisible(false);
		}
	}

	@Override
	public void notifyTabViewInitialized() {
		Log.d(TAG, "Notify Tabs Initialized");
		mTabsView.tabsInitialized();
	}

	@Override
	public void onRouteSelected(MediaRouter.RouteInfo route) {

	}

	public final void deleteBookmark(String title, final String url) {
		final HistoryItem item = new HistoryItem(url, title);
		// Mirror of addBookmark: on io, results on main, a refresh only when true, a toast either
		// way.
		mBookmarkManager.deleteBookmark(item).subscribeOn(Scheduler.io()).observeOn(Scheduler.main()).subscribe(new ItemCallback<Boolean>() {
			@Override
			public void onItem(@Nullable Boolean value) {
				if (Boolean.TRUE.equals(value)) {
					mSuggestionsAdapter.refreshBookmarks();
					mBookmarksView.handleUpdatedUrl(url);
				}
				Utils.showToast(BrowserActivity.this, "Bookmark deleted");
			}
		});
	}

	@Override
	public synchronized void onShowCustomViewWithOrientation(View view, WebChromeClient.CustomViewCallback callback, int requestedOrientation) {
		final BrowserTab tab = mTabsManager.getCurrentTab();
		// A null view, or a second request while one is shown, is refused, but the callback is
		// still told the view is hidden so the page can release it.
		if (view == null || mCustomView != null) {
			if (callback != null) {
				try {
					callback.onCustomViewHidden();
				} catch (Exception e) {
					Log.e(TAG, "Error hiding custom view", e);
				}
			}
			return;
		}
		try {
			// Keeping the screen on can throw SecurityException; that is logged and the view is
			// still shown.
			view.setKeepScreenOn(true);
		} catch (SecurityException e) {
			Log.e(TAG, "WebView is not allowed to keep the screen on");
		}
		mOriginalOrientation = getRequestedOrientation();
		mCustomViewCallback = callback;
		mCustomView = view;
		setRequestedOrientation(requestedOrientation);
		final FrameLayout decor = (FrameLayout) getWindow().getDecorView();
		mFullscreenContainer = new FrameLayout(this);
		mFullscreenContainer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
		// When the page hands over a FrameLayout, its focused child may be the VideoView.
		// Completion and error both go to VideoCompletionListener, whose completion handler closes
		// the custom view.
		if (view instanceof FrameLayout) {
			// A video wants to be shown
			final FrameLayout contentView = (FrameLayout) view;
			final View focusedChild = contentView.getFocusedChild();
			if (focusedChild instanceof VideoView) {
				mVideoView = (VideoView) focusedChild;
				mVideoView.setOnErrorListener(new VideoCompletionListener());
				mVideoView.setOnCompletionListener(new VideoCompletionListener());
			}
		} else if (view instanceof VideoView) {
			mVideoView = (VideoView) view;
			mVideoView.setOnErrorListener(new VideoCompletionListener());
			mVideoView.setOnCompletionListener(new VideoCompletionListener());
		}
		// The decor view is cast to FrameLayout so the container can cover the whole screen with
		// COVER_SCREEN_PARAMS.
		decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
		mFullscreenContainer.addView(mCustomView, COVER_SCREEN_PARAMS);
		decor.requestLayout();
		setFullscreen(true, true);
		if (tab != null) {
			tab.setVisibility(View.INVISIBLE);
		}
	}

	/** Handles the intent the activity was started or resumed with. */
	public final void handleNewIntent(Intent intent) {
		String target = null;
		// The activity's intent is cleared first, so onResume does not handle the same intent
		// again on the next resume.
		setIntent(null);
		if (intent == null) {
			return;
		}

		// With the DEFAULT_DATA flag, the intent data opens straight in a foreground tab and no
		// media search is started.
		if (intent.getBooleanExtra("DEFAULT_DATA", false)) {
			newTab(intent.getData().toString(), true);
			return;
		}

		// Sources are tried in this order: a data string that is a web URL of a browsable type;
		// other browsable data (content URIs resolved to a path, others reduced to their path);
		// clip data text or URIs; VIEW data; a web-search query.
		if (!TextUtils.isEmpty(intent.getDataString()) && Patterns.WEB_URL.matcher(intent.getDataString()).matches() && MediaUtils.isBrowsableType(intent.getType())) {
			target = intent.getDataString();
		} else if (intent.getData() != null && MediaUtils.isBrowsableType(intent.getType())) {
			Uri data = intent.getData();
			if (data != null && data.toString().startsWith("content")) {
				target = MediaUtils.getPath(this, intent.getData());
			} else if (data != null) {
				target = data.getPath();
			}
		} else if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
			ClipData clipData = intent.getClipData();
			String text;
			// Each clip item is scanned word by word and the first web-URL word is taken; the
			// outer loop keeps going, so a match in a later item replaces one from an earlier
			// item.
			for (int itemIndex = 0; itemIndex < clipData.getItemCount(); ++itemIndex) {
				try {
					text = clipData.getItemAt(itemIndex).getText().toString();

					for (String word : text.split("\\s+")) {
						if (Patterns.WEB_URL.matcher(word).matches()) {
							target = word;
							break;
						}
					}
				} catch (Exception e) {
					// getText() is null for URI-only clip items, which throws here; the fallback
					// then takes EXTRA_TEXT when it is itself a web URL.
					if (!TextUtils.isEmpty(intent.getStringExtra("android.intent.extra.TEXT")) &&
							intent.getStringExtra("android.intent.extra.TEXT") != null &&
							Patterns.WEB_URL.matcher(intent.getStringExtra("android.intent.extra.TEXT")).matches()
					) {
						target = intent.getStringExtra("android.intent.extra.TEXT");
					}
				}


				// An item with no usable text falls back to its URI, resolved to a file path.
				if (TextUtils.isEmpty(target) && clipData.getItemAt(itemIndex).getUri() != null) {
					target = MediaUtils.getPath(this, clipData.getItemAt(itemIndex).getUri());
				}
			}
		} else if (intent.getAction() != null && intent.getData() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
			target = intent.getData().toString();
		} else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_WEB_SEARCH)) {
			target = intent.getStringExtra("query");
		}
		if (!TextUtils.isEmpty(target) && !isFinishing()) {
			// A web URL opens a new foreground tab unless some tab's WebView original URL already
			// equals it; the test is an exact string match, so a trailing slash makes two URLs
			// differ.
			if (MediaUtils.isWebUrl(target)) {
				// only open a new tab if no tab already shows this url
				boolean notOpenYet = true;
				if (mTabsManager != null && mTabsManager.size() > 0) {
					notOpenYet = true;

					for (int position = 0; position < mTabsManager.size(); position++) {

						if (target.equals(mTabsManager.getTabAtPosition(position).getWebView().getOriginalUrl())) {
							notOpenYet = false;
						}
					}
				}

				if (notOpenYet) {
					newTab(target, true);
				}
			} else {
				// A non-web target, such as a local path, only opens the generated home page, and
				// only when no tab exists yet.
				if ((mTabsManager != null && mTabsManager.size() == 0) || mTabsManager == null) {
					new StartPage(this).createHomePage().subscribeOn(Scheduler.io()).observeOn(Scheduler.main()).subscribe(new ItemCallback<String>() {
						@Override
						public void onItem(@Nullable String value) {
							Preconditions.checkNonNull(value);
							newTab(value, true);
						}
					});
				}
			}
			// Whatever the target type, a media search follows, with the intent extras plus the
			// intent flags and a FromIntent marker.
			Bundle searchExtras;

			if (intent.getExtras() == null) {
				searchExtras = new Bundle();
			} else {
				searchExtras = intent.getExtras();
			}
			searchExtras.putInt("FROM_INTENT_FLAGS", intent.getFlags());
			searchExtras.putBoolean("FromIntent", true);

			// A shared subject becomes the title extra, which searchMedia then keeps instead of
			// using the tab title.
			if (intent.getStringExtra("android.intent.extra.SUBJECT") != null)
				searchExtras.putString("android.intent.extra.TITLE", intent.getStringExtra("android.intent.extra.SUBJECT"));

			// YouTube links are not searched for media
			String pattern = "(?:https?:\\/\\/)?(?:youtu\\.be\\/|(?:www\\.|m\\.|music\\.)?youtube\\.com\\/(?:watch|shorts|v|embed)(?:\\.php)?(?:\\?.*v=|\\/))([a-zA-Z0-9\\_-]+)";
			// find() matches anywhere in the target, so a matching link embedded in longer text
			// also skips the media search.
			Pattern compiledPattern = Pattern.compile(pattern);
			Matcher matcher = compiledPattern.matcher(target);

			if (!matcher.find()) {
				searchMedia(target, searchExtras);
			}

		}
	}

	/** Reopens the last closed tab, if one was saved. */
	@Override
	public void recoverClosedTab() {
		// The saved URL is cleared afterwards in every case, so a second recovery does nothing
		// until another tab is closed and saved.
		final String url = mPreferences.getSavedUrl();
		if (url != null) {
			newTab(url, true);
			Utils.showSnackbar(this, R.string.deleted_tab);
		}
		mPreferences.setSavedUrl(null);
	}

	@Override
	public void onPlaybackStateChanged(@NonNull PlaybackStateCompat playbackStateCompat) {

			if (shouldShowControls()) {
				showPlaybackControls();
			} else {
				hidePlaybackControls();
			}

	}

	@Override
	public void handleNewTab(@NonNull BrowserDialogBuilder.NewTab type, @NonNull String url) {
		// Drawers close first, whichever way the link opens.
		mDrawerLayout.closeDrawers();

		switch (type) {
			case FOREGROUND: {
				newTab(url, true);
				break;
			}
			case BACKGROUND: {
				newTab(url, false);
				break;
			}
			// Incognito links open in a separate activity with the URL as data instead of a tab
			// here.
			case INCOGNITO: {
				final Intent incognitoWindow = new Intent(this, IncognitoActivity.class);
				incognitoWindow.setData(Uri.parse(url));
				startActivity(incognitoWindow);
				overridePendingTransition(R.anim.slide_up_in, R.anim.fade_out_scale);
				break;
			}
			default:
				break;
		}
	}


	/** Hides the toolbar buttons and menu items while the search box has focus. */
	public void hideMenuForSearch(Menu menu) {
		// Every menu item and both toolbar buttons are hidden and the search box loses its
		// margins, so it fills the toolbar while the user types.
		if (menu != null) {
			mDrawerImage.setVisibility(View.GONE);
			mArrowImage.setVisibility(View.GONE);

			for (int index = 0; index < menu.size(); index++) {
				menu.getItem(index).setVisible(false);
			}

			mSearchLayoutParams = (LinearLayout.LayoutParams) mSearch.getLayoutParams();
			mSearchLayoutParams.setMargins(0, 0, 0, 0);
			mSearch.setLayoutParams(mSearchLayoutParams);


			// If the progress view is already hidden and has a stored tag, that tag is kept, so
			// the state from before the search is not replaced by GONE; otherwise the current
			// visibility is stored before hiding.
			int visibility = mMediaSearchProgress.getVisibility();
			if (mMediaSearchProgress.getTag() != null && visibility == View.GONE) {
				mMediaSearchProgress.setTag(mMediaSearchProgress.getTag());
			} else {
				mMediaSearchProgress.setTag(visibility);
			}
			mMediaSearchProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onHomeButtonPressed() {
		final BrowserTab tab = mTabsManager.getCurrentTab();
		if (tab != null) {
			tab.loadHomePage();
		}
	}

	@Override
	public void handleDrawerAction(int actionId) {
		// The web browser entry pops every fragment, back to the browser itself; other actions go
		// to the parent class.
		if (actionId == R.id.webBrowser) {
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			super.handleDrawerAction(actionId);
		}
	}

	public final void findInPage() {
		// Empty input is ignored; otherwise the presenter starts the page search and the find bar
		// shows the query with its navigation buttons.
		BrowserDialog.showEditText(this, R.string.action_find, R.string.search_hint, R.string.search_hint,
				new BrowserDialog.EditorListener() {
			@Override
			public void onClick(String text) {
				if (!TextUtils.isEmpty(text)) {
					mPresenter.findInPage(text);
					showSearchInterfaceBar(text);
				}
			}
		});
	}

	@Override
	public void onSuggestionSelected(String item) {

	}

	public String getCurrentUrl() {
		// Assumes a current tab exists; no null check is made.
		return mTabsManager.getCurrentTab().getUrl();
	}

	@Override
	public TabsManager getTabModel() {
		return mTabsManager;
	}

	public final int getSearchBarColor(int requestedColor, int defaultColor) {
		// The default color gives white in the light theme and a 0.25 mix of the default color and
		// white in the dark theme; any other color is always mixed with white at 0.25.
		if (requestedColor == defaultColor) {
			return mDarkTheme ? DrawableUtils.mixColor(0.25F, defaultColor, Color.WHITE) : Color.WHITE;
		}
		return DrawableUtils.mixColor(0.25F, requestedColor, Color.WHITE);
	}

	@Override
	public void showCloseDialog(final int position) {
		if (position < 0) {
			return;
		}
		BrowserDialog.showListChoices(this, R.string.dialog_title_close_browser,
				new BrowserDialog.Item(R.string.close_tab) {
			@Override
			public void onClick() {
				mPresenter.deleteTab(position);
			}
		}, new BrowserDialog.Item(R.string.close_other_tabs) {
			@Override
			public void onClick() {
				mPresenter.closeAllOtherTabs();
			}
		}, new BrowserDialog.Item(R.string.close_all_tabs) {
			@Override
			public void onClick() {
				closeBrowser();
			}
		});
	}

	public void processIntent(Intent intent) {
	}

	@Override
	public boolean isDarkTheme() {
		return mDarkTheme;
	}

	/**
	 * Order matters: the toolbar height is scheduled, then theme colors, drawer menu, fragments,
	 * custom toolbar content, search box listeners and swipe handling are set up. Tabs are created
	 * last from the starting intent, because setupTabs leads to UI callbacks that use these views.
	 */
	public final synchronized void initialize(@Nullable final Bundle savedInstanceState) {
		updateToolbarHeight(getResources().getConfiguration());

		setSupportActionBar(mToolbar);
		final ActionBar actionBar = getSupportActionBar();
		// Dark theme applies to any non-zero theme choice and always in incognito.
		this.mDarkTheme = mPreferences.getUseTheme() != 0 || isIncognito();
		this.mIconColor = this.mDarkTheme ? ThemeUtils.getIconDarkThemeColor(this) : ThemeUtils.getIconLightThemeColor(this);
		this.mDisabledIconColor = mDarkTheme ? ContextCompat.getColor(this, R.color.icon_dark_theme_disabled) :
				ContextCompat.getColor(this, R.color.icon_light_theme_disabled);

		// Tabs default to the drawer on phones and to the tab strip on tablets.
		this.mShowTabsInDrawer = mPreferences.getShowTabsInDrawer(!isTablet());
		this.mLayoutPreference = mPreferences.getLayoutPreference();

		final int primaryColor = ThemeUtils.getPrimaryColor(this);
		this.mBackground.setColor(primaryColor);
        this.mNavigationView.setNavigationItemSelectedListener(this);
        this.mNavigationView.setItemIconTintList(null);
        this.mNavigationView.getMenu().findItem(R.id.moviesTrackt).setVisible(mSharedPreferences.getBoolean("PURCHASE_ENABLED", false));
		// The googlePlus item is hidden in both branches; only googleDrive depends on Play
		// Services being present, as does premiumPurchase below.
		if (MediaUtils.hasPlayServices(this)) {
			this.mNavigationView.getMenu().findItem(R.id.googlePlus).setVisible(false);
			this.mNavigationView.getMenu().findItem(R.id.googleDrive).setVisible(true);
		} else {
			this.mNavigationView.getMenu().findItem(R.id.googlePlus).setVisible(false);
			this.mNavigationView.getMenu().findItem(R.id.googleDrive).setVisible(false);
		}
		this.mNavigationView.getMenu().findItem(R.id.premiumPurchase).setVisible(MediaUtils.hasPlayServices(this));

        View header = this.mNavigationView.getHeaderView(0);
        final SwitchCompat incognitoSwitch = header.findViewById(R.id.goIncognito);
        // The switch mirrors the shared static incognito flag, and toggling it updates that flag
        // and switches to IncognitoActivity.
        incognitoSwitch.setChecked(CastApplication.sIncognitoEnabled);
        incognitoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				CastApplication.sIncognitoEnabled = checked;
				incognitoSwitch.setChecked(checked);
				switchActivity(IncognitoActivity.class);
            }
        });
        incognitoSwitch.setVisibility(View.GONE);

        header.findViewById(R.id.exitApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitApplication();
            }
        });

        final TextView deviceName = header.findViewById(R.id.selectedDeviceName);
        final ImageView deviceIcon = header.findViewById(R.id.selectedDeviceIcon);

        // Each time the drawer opens, the switch, the selected route name and its icon (loaded
        // with Glide, with a phone placeholder) are refreshed; any failure is only printed.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                try {
					incognitoSwitch.setChecked(CastApplication.sIncognitoEnabled);

                    deviceName.setText(MediaRouter.getInstance(BrowserActivity.this).getSelectedRoute().getName());

                    com.bumptech.glide.Glide.with(BrowserActivity.this)
                            .load(MediaRouter.getInstance(BrowserActivity.this).getSelectedRoute().getIconUri())
                            .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ic_phone).fitCenter())
                            .into(deviceIcon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
		// Only Lollipop and newer have setStatusBarColor, so the status bar is made black there
		// when tabs use the tab strip.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mShowTabsInDrawer) {
			// set the status bar to black
			getWindow().setStatusBarColor(Color.BLACK);
		}
		// Initialize the icon to be that of a normal web page
		this.mWebpageBitmap = ThemeUtils.getThemedBitmap(this, R.drawable.ic_webpage, mDarkTheme);

		FragmentManager fragmentManager = getSupportFragmentManager();
		TabsFragment tabsFragment = (TabsFragment) fragmentManager.findFragmentByTag(TAG_TABS_FRAGMENT);
		final DrawerFragment bookmarkFragment =
				(DrawerFragment) fragmentManager.findFragmentByTag(TAG_BOOKMARK_FRAGMENT);
		// Fragments kept from an earlier instance are removed and fresh views are created;
		// executePendingTransactions makes the removals finish before the toolbar is changed.
		if (tabsFragment != null) {
			fragmentManager.beginTransaction().remove(tabsFragment).commit();
		}
		mTabsView = TabsFragment.createTabsFragment(isIncognito(), mShowTabsInDrawer);
		if (bookmarkFragment != null) {
			fragmentManager.beginTransaction().remove(bookmarkFragment).commit();
		}
		mBookmarksView = DrawerFragment.createFragment(isIncognito());

		fragmentManager.executePendingTransactions();
		// Tabs in the drawer need no tab strip, so its container is taken out of the toolbar.
		if (mShowTabsInDrawer) {
			mToolbarLayout.removeView(findViewById(R.id.tabs_toolbar_container));
		}

		// setSupportActionBar with the bound toolbar must have produced an action bar; the calls
		// below depend on it.
		Preconditions.checkNonNull(actionBar);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// inflate the custom action bar toolbar_layout
		actionBar.setCustomView(R.layout.toolbar_content);
		// The toolbar's overflow icon is tinted with the primary text color.
		mToolbar.getOverflowIcon().setColorFilter(ContextCompat.getColor(this, R.color.primaryTextColor), PorterDuff.Mode.SRC_ATOP);
		View customView = actionBar.getCustomView();
		ViewGroup.LayoutParams layoutParams = customView.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		customView.setLayoutParams(layoutParams);
		mDrawerImage = customView.findViewById(R.id.drawer);
		// Widths read now come before the first layout pass and can be 0.
		mDrawerButtonWidth = mDrawerImage.getWidth();
		mDrawerImage.setImageResource(R.drawable.ic_drawer);
		mDrawerImage.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
		mDrawerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mDrawerLayout.openDrawer(GravityCompat.START);
			}
		});
		mArrowImage = customView.findViewById(R.id.arrow);
		mArrowButtonWidth = mArrowImage.getWidth();

		// Each back stack change switches the action bar between browser mode and fragment mode.
		getSupportFragmentManager().addOnBackStackChangedListener(() -> updateActionBarForBackStack(actionBar));
		if (mShowTabsInDrawer) {
			// Measured so the arrow has a size before the first layout, then the tab count image
			// replaces the arrow, starting at 0.
			if (mArrowImage.getWidth() <= 0) {
				mArrowImage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			}
			updateTabNumber(0);
		} else {
			mArrowImage.setImageResource(R.drawable.ic_action_home);
			mArrowImage.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Arrow clicks reach onClick under R.id.arrow.
		mArrowImage.setOnClickListener(this);
		mSearch = customView.findViewById(R.id.searchView);
		mSearchBackground = customView.findViewById(R.id.searchView);
		mSearchBackground.getBackground().setColorFilter(
				getSearchBarColor(primaryColor, primaryColor),
				PorterDuff.Mode.SRC_IN);
		mSearch.setHintTextColor(ThemeUtils.getHintTextColor(mDarkTheme));
		mSearch.setTextColor(mDarkTheme ? Color.WHITE : Color.BLACK);
		mUntitledTitle = getString(R.string.untitled);
		mBackgroundColor = ThemeUtils.getPrimaryColor(this);
		// Drawables used for the refresh and stop icons

		mDeleteIcon = ThemeUtils.getThemedDrawable(this, R.drawable.ic_action_delete, mDarkTheme);
		mRefreshIcon = ThemeUtils.getThemedDrawable(this, R.drawable.ic_action_refresh, mDarkTheme);
		mClearIcon = ThemeUtils.getThemedDrawable(this, R.drawable.ic_action_delete, mDarkTheme);
		// setCompoundDrawables draws drawables at their own bounds, so each icon gets explicit 24
		// dp bounds first.
		final int iconSize = Utils.dpToPx(24f);
		mDeleteIcon.setBounds(0, 0, iconSize, iconSize);
		mRefreshIcon.setBounds(0, 0, iconSize, iconSize);
		mClearIcon.setBounds(0, 0, iconSize, iconSize);
		mIcon = mRefreshIcon;

		// One listener handles key, focus, editor, touch and pre-focus events; the touch listener
		// set here is replaced further down by a SearchViewTouchListener built around the same
		// listener.
		final SearchListener searchListener = new SearchListener();
		mSearch.setCompoundDrawablePadding(Utils.dpToPx(3f));
		mSearch.setCompoundDrawables(null, null, mIcon, null);
		mSearch.setOnKeyListener(searchListener);
		mSearch.setOnFocusChangeListener(searchListener);
		mSearch.setOnEditorActionListener(searchListener);
		mSearch.setOnTouchListener(searchListener);
		mSearch.setOnPreFocusListener(searchListener);
		initializeSearchSuggestions(mSearch);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_right_shadow, GravityCompat.END);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_left_shadow, GravityCompat.START);

		// The favicon database is opened only on API 18 and lower, in a private "icons" directory.
		if (API <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			WebIconDatabase.getInstance().open(getDir("icons", Context.MODE_PRIVATE).getPath());
		}

		mMediaSearchProgress = findViewById(R.id.progressCircle);
		// The progress view can request a search on its own; the request is dropped while the
		// keyboard is showing.
		mMediaSearchProgress.setOnSearchRequestedListener(() -> onMediaSearchRequested());

		mMediaSearchProgress.getSearchButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on the search button resets the progress view and searches the current
				// tab's page again with empty extras.
				mMediaSearchProgress.reset();
				final Bundle extra = new Bundle();
				if (getTabModel().getCurrentTab() != null) {
					searchMedia(getTabModel().getCurrentTab().getUrl(), extra);
				}
			}
		});

		mSearch.setOnTouchListener(new SearchViewTouchListener(searchListener, mToolbarLayout,
				new SearchViewTouchListener.SwipeCallback() {
					private KeyListener mKeyListener;

					{
						// The search box's own key listener is saved when the callback is built,
						// so it can be put back after a swipe.
						this.mKeyListener = mSearch.getKeyListener();
					}

					@Override
					public void onSwipeStarted() {
						// While a swipe runs, the search box takes no keys and cannot take focus,
						// so dragging it does not start editing.
						mSearch.setKeyListener(null);
						mSearch.setFocusable(false);
						mSearch.setFocusableInTouchMode(false);
						mSearch.clearFocus();
					}

					@Override
					public boolean canSwipe() {
						// Swipes are only allowed while the search box is not being edited.
						return !mSearch.hasFocus();
					}

					@Override
					public void onSwipeFinished(boolean swiped, boolean isRightSwipe) {
						// Input is restored and focus dropped whether or not the swipe completed.
						mSearch.setKeyListener(mKeyListener);
						mSearch.setFocusable(true);
						mSearch.setFocusableInTouchMode(true);
						mSearch.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						mSearch.clearFocus();
						if (swiped) {
							// switch to the neighbouring tab, wrapping around at both ends
							int currentPosition = mTabsManager.indexOfCurrentTab();
							// Wraps at both ends: with 3 tabs, a right swipe on index 2 goes to 0
							// and a left swipe on index 0 goes to 2; with one tab or none, nothing
							// changes.
							if (mTabsManager.size() <= 1) {
								return;
							}
							if (isRightSwipe) {
								currentPosition++;
								if (currentPosition >= mTabsManager.size()) {
									currentPosition = 0;
								}
							} else {
								currentPosition--;
								if (currentPosition < 0) {
									currentPosition = mTabsManager.size() - 1;
								}
							}
							tabClicked(currentPosition);
						}
					}
				}));

		// After a restore from saved state, the old launch intent is not used again.
		Intent intent = null;
		if (savedInstanceState == null) {
			intent = getIntent();
		}
		// An intent relaunched from the recent-apps list is treated as no intent, so its old data
		// does not open a tab again.
		final boolean launchedFromHistory = intent != null &&
				(intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

		// A panic intent is cleared and wipes the browser instead of setting up tabs.
		if (isPanicTrigger(intent)) {
			this.setIntent(null);
			panicClean();
		} else {
			final Intent startingIntent = launchedFromHistory ? null : intent;
			mPresenter.setupTabs(startingIntent);
		}
	}

	@Override
	public synchronized void onCreateWindow(Message resultMsg, String url) {
		if (!TextUtils.isEmpty(url)) {
			newTab(url, true);
			return;
		}
		if (resultMsg == null) return;

		if (newTab("", true)) {
			final BrowserTab newTab = mTabsManager.getTabAtPosition(mTabsManager.size() - 1);
			if (newTab != null) {
				final WebView webView = newTab.getWebView();
				if (webView != null) {
					try {
						WebView.WebViewTransport transport =
								(WebView.WebViewTransport) resultMsg.obj;
						transport.setWebView(webView);
						// A message whose object is not a transport, or a failed send, is silently
						// dropped.
						resultMsg.sendToTarget();
					} catch (Exception ignored) {
					}
				}
			}
		}
	}

	/**
	 * Called on every resume: it resets full-screen mode, has existing drawer fragments reload
	 * their settings, applies status bar hiding without immersive mode, and refreshes the search
	 * engine URL, cookie setting and session connector.
	 */
	public final void initializePreferences() {
		mTabsManager.getCurrentTab();
		mFullScreen = false;
		mPreferences.getFullScreenEnabled();
		mPreferences.getColorModeEnabled();
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment tabsFragment = fragmentManager.findFragmentByTag(TAG_TABS_FRAGMENT);
		if (tabsFragment instanceof TabsFragment) {
			((TabsFragment) tabsFragment).reinitializePreferences();
		}
		Fragment bookmarksFragment = fragmentManager.findFragmentByTag(TAG_BOOKMARK_FRAGMENT);
		if (bookmarksFragment instanceof DrawerFragment) {
			((DrawerFragment) bookmarksFragment).reinitializePreferences();
		}
		setFullscreen(mPreferences.getHideStatusBarEnabled(), false);
		mSearchUrl = mSearchEngineProvider.getCurrentSearchEngine().getQueryUrl();
		// The cookie setting is applied on the worker scheduler, and the result is not observed.
		updateCookiePreference().subscribeOn(Scheduler.worker()).subscribe();
		mSessionConnector.refresh(this);
	}

	@Override
	public void onHideCustomView() {
		// If any of the view, callback or tab is missing, only the callback is answered and
		// cleared; no view state is touched.
		final BrowserTab currentTab = mTabsManager.getCurrentTab();
		if (mCustomView == null || mCustomViewCallback == null || currentTab == null) {
			if (mCustomViewCallback != null) {
				try {
					mCustomViewCallback.onCustomViewHidden();
				} catch (Exception e) {
					Log.e(TAG, "Error hiding custom view", e);
				}
				mCustomViewCallback = null;
			}
			return;
		}
		Log.d(TAG, "onHideCustomView");
		// The tab comes back before the container is removed. Full screen goes back to the user's
		// status bar preference, not immersive.
		currentTab.setVisibility(View.VISIBLE);
		try {
			mCustomView.setKeepScreenOn(false);
		} catch (SecurityException e) {
			Log.e(TAG, "WebView is not allowed to keep the screen on");
		}
		setFullscreen(mPreferences.getHideStatusBarEnabled(), false);
		if (mFullscreenContainer != null) {
			ViewGroup parent = (ViewGroup) mFullscreenContainer.getParent();
			if (parent != null) {
				parent.removeView(mFullscreenContainer);
			}
			mFullscreenContainer.removeAllViews();
		}

		mFullscreenContainer = null;
		mCustomView = null;
		// A VideoView found when showing is stopped and its listeners removed, so a late
		// completion cannot call onHideCustomView again.
		if (mVideoView != null) {
			Log.d(TAG, "VideoView is being stopped");
			mVideoView.stopPlayback();
			mVideoView.setOnErrorListener(null);
			mVideoView.setOnCompletionListener(null);
			mVideoView = null;
		}
		if (mCustomViewCallback != null) {
			try {
				mCustomViewCallback.onCustomViewHidden();
			} catch (Exception e) {
				Log.e(TAG, "Error hiding custom view", e);
			}
		}
		mCustomViewCallback = null;
		// Restores the orientation saved in onShowCustomViewWithOrientation.
		setRequestedOrientation(mOriginalOrientation);
	}

	public final void initializeSearchSuggestions(final AutoCompleteTextView searchView) {
		mSuggestionsAdapter = new SuggestionsAdapter(this, mDarkTheme, isIncognito());
		searchView.setThreshold(1);
		// MATCH_PARENT makes the suggestions span the toolbar that anchors them. Suggestions
		// appear after one typed character.
		searchView.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// The drop-down is anchored to the whole toolbar layout, not to the search box.
		searchView.setDropDownAnchor(R.id.toolbar_layout);
		searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The URL line of the chosen row is read first.
				CharSequence urlText = ((TextView) view.findViewById(R.id.url)).getText();
				String url;
				if (urlText != null) {
					url = urlText.toString();
				} else {
					url = null;
				}
				// suggestions carry their text in the other view
				if (url == null || url.startsWith(getString(R.string.suggestion))) {
					// Rows whose URL line is empty or starts with the suggestion label take their
					// text from the other text view.
					CharSequence titleText = ((TextView) view.findViewById(R.id.B)).getText();
					if (titleText != null) {
						url = titleText.toString();
					}
				}
				if (url == null) {
					return;
				}
				// The chosen text goes into the box and is searched or loaded; the keyboard is
				// then hidden and the presenter told.
				searchView.setText(url);
				searchTheWeb(url);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				mPresenter.onAutoCompleteItemPressed();
			}
		});
		// Focusing the box selects all of its text, so typing replaces the shown URL.
		searchView.setSelectAllOnFocus(true);
		searchView.setAdapter(mSuggestionsAdapter);
	}

	@Override
	public void updateTabNumber(int number) {
		// The arrow shows the tab count only when tabs live in the drawer; otherwise it keeps the
		// home icon.
		if (mArrowImage != null && mShowTabsInDrawer) {
			mArrowImage.setImageBitmap(DrawableUtils.getRoundedNumberImage(number, Utils.dpToPx(24.0F),
					Utils.dpToPx(24.0F), ThemeUtils.getIconThemeColor(this, mDarkTheme), Utils.dpToPx(2.5F)));
		}
	}

	public final void updateToolbarHeight(@NonNull final Configuration configuration) {
		// Runs after the next layout of the main layout: portrait gives a 56 dp toolbar and search
		// weight 60, landscape gives 52 dp and weight 80. After the toolbar's own relayout, the
		// web view offset is set to the new toolbar layout height.
		doOnLayout(mUiLayout, new Runnable() {
			@Override
			public void run() {
				int toolbarSize;
				if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
					toolbarSize = Utils.dpToPx(56.0F);
					mSearchLayoutParams = (LinearLayout.LayoutParams) mSearch.getLayoutParams();
					mSearchLayoutParams.weight = 60.0F;
					mSearch.setLayoutParams(mSearchLayoutParams);
				} else {
					toolbarSize = Utils.dpToPx(52.0F);
					mSearchLayoutParams = (LinearLayout.LayoutParams) mSearch.getLayoutParams();
					mSearchLayoutParams.weight = 80.0F;
					mSearch.setLayoutParams(mSearchLayoutParams);
				}
				mToolbar.setLayoutParams(new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarSize));
				mToolbar.setMinimumHeight(toolbarSize);
				doOnLayout(mToolbar, new Runnable() {
					@Override
					public void run() {
						setWebViewTranslation(mToolbarLayout.getHeight());
					}
				});
				mToolbar.requestLayout();
			}
		});
	}

	@Override
	@ColorInt
	public int getUiColor() {
		return mCurrentUiColor;
	}

	@Override
	public void resetToolbar() {
		// The toolbar is moved fully back into view and the web view offset matches its height.
		super.resetToolbar();
		mToolbarLayout.setTranslationY(0);
		setWebViewTranslation(mToolbarLayout.getHeight());
	}

	@Override
	public void onForwardButtonPressed() {
		final BrowserTab tab = mTabsManager.getCurrentTab();
		if (tab != null && tab.canGoForward()) {
			tab.goForward();
		}
	}

	/** Whether the soft keyboard covers more than a quarter of the screen. */
	public final boolean isKeyboardShown() {
		// Compares the root view height with the visible window frame: with a 2000 px root and
		// 1200 px visible, the 800 px difference exceeds 500 px, so the keyboard counts as shown.
		final View activityRootView = findViewById(R.id.coordinator_layout);
		final Rect visibleFrame = new Rect();
		activityRootView.getWindowVisibleDisplayFrame(visibleFrame);

		final int heightDiff = activityRootView.getRootView().getHeight() - visibleFrame.height();

		return heightDiff > 0.25 * activityRootView.getRootView().getHeight();
	}

	@Override
	public void updateBackButton(boolean canGoBack) {
		if (mBackMenuItem != null) {

			if (mBackMenuItem.getIcon() != null) {
				// Disabled uses a separate grey; the icon is set again after tinting so the menu
				// item redraws it.
				final int color = canGoBack ? mIconColor : mDisabledIconColor;
				mBackMenuItem.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				mBackMenuItem.setIcon(mBackMenuItem.getIcon());
			}
		}
	}

	@Override
	public void updateUrl(@Nullable String url, boolean isLoading) {
		if (url != null) {
			// The box is not overwritten while the user is typing in it; the bookmark view still
			// only updates when the text does.
			if (mSearch != null && !mSearch.hasFocus()) {
				final BrowserTab tab = mTabsManager.getCurrentTab();
				mBookmarksView.handleUpdatedUrl(url);
				final String title = tab != null ? tab.getTitle() : null;
				mSearch.setText(mSearchBoxModel.getDisplayContent(url, title, isLoading));
			}
		}
	}

	@Override
	public void updateProgress(int progress) {
		// Anything below 100 counts as loading and shows the stop icon; exactly 100 shows refresh.
		setIsLoading(progress < 100);
		mProgressBar.setProgress(progress);
	}

	public final synchronized boolean newTab(String url, boolean show) {
		// The flag makes onPostResume clear fragments covering the browser.
		mNewTabRequested = true;
		return mPresenter.newTab(url, show);
	}

	@Override
	public void handleBookmarkDeleted(@NonNull HistoryItem item) {
		mBookmarksView.handleBookmarkDeleted(item);
		handleBookmarksChange();
	}

	public final void onBrowserReady() {
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Shortcuts act only on key down. Ctrl keys not listed, and every key up, fall through to
		// the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.isCtrlPressed()) {
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_F: // find
						findInPage();
						return true;
					case KeyEvent.KEYCODE_T: // new tab
						newTab(null, true);
						return true;
					case KeyEvent.KEYCODE_W: // close tab
						mPresenter.deleteTab(mTabsManager.indexOfCurrentTab());
						return true;
					// Ctrl+Tab moves right and wraps from last() to 0; Ctrl+Shift+Tab moves left
					// and wraps from 0 to last().
					case KeyEvent.KEYCODE_TAB: // swap tab
						// ctrl + shift + tab swaps to the left tab
						final int position = event.isShiftPressed() ? mTabsManager.indexOfCurrentTab() > 0 ? mTabsManager.indexOfCurrentTab() - 1 : mTabsManager.last() :
								// ctrl + tab swaps to the right tab
								mTabsManager.indexOfCurrentTab() < mTabsManager.last() ? mTabsManager.indexOfCurrentTab() + 1 : 0;
						mPresenter.tabChanged(position);
						return true;
					case KeyEvent.KEYCODE_Q: // close browser
						closeBrowser();
						return true;
					case KeyEvent.KEYCODE_R: // reload
						final BrowserTab tab = mTabsManager.getCurrentTab();
						if (tab != null) {
							tab.reload();
						}
						return true;
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) { // focus the search box
				mSearch.requestFocus();
				mSearch.selectAll();
				return true;
			} else if (event.isAltPressed()) {
				// alt + digit switches to that tab, alt + 0 to the last one
				if (KeyEvent.KEYCODE_0 <= event.getKeyCode() && event.getKeyCode() <= KeyEvent.KEYCODE_9) {
					// Alt+1 maps to index 0, Alt+2 to 1, and so on. A digit beyond the last tab,
					// or Alt+0, selects last(): with two tabs (last() is 1), Alt+3 selects index
					// 1.
					int tabPosition = event.getKeyCode() <= mTabsManager.last() + KeyEvent.KEYCODE_1 && event.getKeyCode() != KeyEvent.KEYCODE_0 ?
							event.getKeyCode() - KeyEvent.KEYCODE_1 : mTabsManager.last();
					mPresenter.tabChanged(tabPosition);
					return true;
				}

			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void updateForwardButton(boolean canGoForward) {
		if (mForwardMenuItem != null) {

			if (mForwardMenuItem.getIcon() != null) {
				final int color = canGoForward ? mIconColor : mDisabledIconColor;
				mForwardMenuItem.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				mForwardMenuItem.setIcon(mForwardMenuItem.getIcon());
			}
		}
	}

	/** Loads the history page in the current tab. */
	public final void openHistory() {
		// The history page is generated on io and loaded in the current tab on the main thread;
		// with no tab, the result is dropped.
		new HistoryPage().createHistoryPage().subscribeOn(Scheduler.io()).observeOn(Scheduler.main()).subscribe(new ItemCallback<String>() {
			@Override
			public void onItem(@Nullable String value) {
				Preconditions.checkNonNull(value);
				final BrowserTab tab = mTabsManager.getCurrentTab();
				if (tab != null) {
					tab.loadUrl(value);
				}
			}
		});
	}

	/** Moves the toolbar into the browser frame so it overlays the web view. */
	public final void overlayToolbarOnWebView() {
		// The toolbar is moved into the browser frame only when it is not there already; the web
		// view is then offset by the toolbar height so content starts below it.
		if (mToolbarLayout.getParent() != mBrowserFrame) {
			if (mToolbarLayout.getParent() != null) {
				((ViewGroup) mToolbarLayout.getParent()).removeView(mToolbarLayout);
			}
			mBrowserFrame.addView(mToolbarLayout);
			mBrowserFrame.requestLayout();
		}
		setWebViewTranslation(mToolbarLayout.getHeight());
	}

	@Override
	public void newTabButtonClicked() {
		mPresenter.newTab(null, true);
	}

	/** Completely kills the application */
	public void panicClean() {
		// Opens a blank tab and switches to index 0, clears saved tab state, deletes the history
		// page, closes the browser, then ends the whole process with System.exit.
		Log.d(TAG, "Closing browser");
		Toast.makeText(this, "becoz of Panic Intent in browserActivity", Toast.LENGTH_SHORT).show();
		mTabsManager.newTab(this, "", false);
		mTabsManager.switchToTab(0);
		mTabsManager.clearSavedState();
		HistoryPage.deleteHistoryPage(getApplication()).subscribe();
		closeBrowser();
		System.exit(1);
	}

	/** Slides the action bar up. */
	@Override
	public void hideActionBar() {
		// Does nothing in full-screen mode or before views are bound; the animation only starts
		// while the toolbar is not already hidden.
		if (mFullScreen || mToolbarLayout == null || mBrowserFrame == null) return;
		final int height = mToolbarLayout.getHeight();
		if (mToolbarLayout.getTranslationY() > -0.01F) {
			Animation hide = new Animation() {
				@Override
				public void applyTransformation(float interpolatedTime, Transformation t) {
					// With a 168 px toolbar, halfway through the toolbar sits at -84 and 84 is
					// passed to setWebViewTranslation.
					float newTranslation = interpolatedTime * height;
					mToolbarLayout.setTranslationY(-newTranslation);
					setWebViewTranslation(height - newTranslation);
				}
			};
			hide.setDuration(250);
			mBrowserFrame.startAnimation(hide);
		}
	}

	/** Looks for playable media on the given page. */
	public final void searchMedia(final String pageUrl, Bundle extras) {

		// Stored even for special URLs, which return right after.
		mMediaSearchUrl = pageUrl;
		if (UrlUtils.isSpecialUrl(pageUrl)) {
			return;
		}
		if (extras == null) {
			extras = new Bundle();
		}
		if (mTabsManager.getCurrentTab() != null) {
			mTabsManager.getCurrentTab().searchingMedia = true;
			// A title is added only when none was given and the tab is not a fresh new tab; the
			// page metadata title wins over the tab title when present.
			if (!extras.containsKey("android.intent.extra.TITLE") && !mTabsManager.getCurrentTab().getTitle().equals(getString(R.string.action_new_tab))) {
				if (TextUtils.isEmpty(mTabsManager.getCurrentTab().metadata.pageTitle))
					extras.putString("android.intent.extra.TITLE", mTabsManager.getCurrentTab().getTitle());
				else {
					extras.putString("android.intent.extra.TITLE", mTabsManager.getCurrentTab().metadata.pageTitle);
				}
			}
		}
		mMediaSearchProgress.setVisibility(View.VISIBLE);
		final Bundle searchExtras = extras;
		// The lambda keeps the original page URL and the completed extras, so onMediaInfoResult
		// can check that the result belongs to this page.
		MediaInfoProvider.getInstance(this).searchMedia(pageUrl, extras,
				(key, mediaList, result) -> onMediaInfoResult(pageUrl, searchExtras, key, mediaList, result));
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		// Single-file chooser for older WebViews; the result arrives in onActivityResult under
		// request code 1.
		mUploadMessage = uploadMsg;
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		startActivityForResult(Intent.createChooser(intent,
				getString(R.string.title_file_chooser)), 1);
	}

	/** Clears the data the user chose to clear when leaving the browser. */
	public void performExitCleanUp() {
		// Each item clears only when its exit setting is on and the browser is not incognito; in
		// incognito, web storage is always cleared.
		final BrowserTab tab = mTabsManager.getCurrentTab();
		if (mPreferences.getClearCacheExit() && tab != null && !isIncognito()) {
			WebUtils.clearCache(tab.getWebView());
			Log.d(TAG, "Cache Cleared");
		}
		if (mPreferences.getClearHistoryExit() && !isIncognito()) {
			WebUtils.clearHistory(this, mHistoryModel);
			Log.d(TAG, "History Cleared");
		}
		if (mPreferences.getClearCookiesExit() && !isIncognito()) {
			WebUtils.clearCookies(this);
			Log.d(TAG, "Cookies Cleared");
		}
		if (mPreferences.getClearWebStorageExit() && !isIncognito()) {
			WebUtils.clearWebStorage();
			Log.d(TAG, "WebStorage Cleared");
		} else if (isIncognito()) {
			WebUtils.clearWebStorage();
		}
		// The suggestion cache is cleared in every case.
		mSuggestionsAdapter.clearCache();
	}

	@Override
	public synchronized void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// Passing the current orientation means the custom view keeps the present orientation, and
		// it is also the one restored on hide.
		onShowCustomViewWithOrientation(view, callback, mOriginalOrientation = getRequestedOrientation());
	}

	/** Puts the toolbar back at the top of the main layout. */
	public final void putToolbarInRoot() {
		// The toolbar goes back as the first child of the main layout, so it sits above the frame
		// and the web view needs no offset.
		if (mToolbarLayout.getParent() != mUiLayout) {
			if (mToolbarLayout.getParent() != null) {
				((ViewGroup) mToolbarLayout.getParent()).removeView(mToolbarLayout);
			}
			mUiLayout.addView(mToolbarLayout, 0);
			mUiLayout.requestLayout();
		}
		setWebViewTranslation(0);
	}

	@Override
	public void tabClicked(int position) {
		showTab(position);
	}

	/** Stops the page if it is still loading, otherwise reloads it. */
	public final void refreshOrStop() {
		BrowserTab tab = mTabsManager.getCurrentTab();
		if (tab != null) {
			// Progress below 100 means still loading, so the same button stops the page; at 100 it
			// reloads.
			if (tab.getProgress() < 100) {
				tab.stopLoading();
			} else {
				tab.reload();
			}
		}
	}

	@Override
	public void handleHistoryChange() {
		final BrowserTab tab = mTabsManager.getCurrentTab();
		// A tab showing the history page regenerates it, so the change is visible right away.
		if (tab != null && UrlUtils.isHistoryUrl(tab.getUrl())) {
			tab.loadHistoryPage();
		}
		if (tab != null) {
			mBookmarksView.handleUpdatedUrl(tab.getUrl());
		}

	}

	@Override
	public void tabCloseClicked(BrowserTab tab) {
		mPresenter.deleteTab(mTabsManager.positionOf(tab));
	}

	@Override
	public void onControlsReady() {


	}

	public final void resetDefaultBrowser() {
		// Finds which app handles a plain web link by default and shows in a toast whether it is
		// this package. If it is, the FakeLauncherActivity component is enabled and then disabled
		// at once, with DONT_KILL_APP keeping the process running.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://google.com"));
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String defaultBrowserPackage = (resolveInfo == null || resolveInfo.activityInfo == null) ? null : resolveInfo.activityInfo.packageName;
		Toast.makeText(this, " " + TextUtils.equals(getPackageName(), defaultBrowserPackage), Toast.LENGTH_SHORT).show();
		if (TextUtils.equals(getPackageName(), defaultBrowserPackage)) {
			final PackageManager packageManager = getPackageManager();
			final ComponentName launcherComponent = new ComponentName(this, FakeLauncherActivity.class);
			packageManager.setComponentEnabledSetting(launcherComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			packageManager.setComponentEnabledSetting(launcherComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}

	@Override
	public void onTabsReady() {
	}

	public void saveTabsIfEnabled() {
		// Tab state is saved only when restoring lost tabs is turned on.
		if (mPreferences.getRestoreLostTabsEnabled()) {
			mTabsManager.saveState();
		}
	}

	@Override
	public void handleBookmarksChange() {
		final BrowserTab tab = mTabsManager.getCurrentTab();
		if (tab != null && UrlUtils.isBookmarkUrl(tab.getUrl())) {
			tab.loadBookmarkPage();
		}
		if (tab != null) {
			mBookmarksView.handleUpdatedUrl(tab.getUrl());
		}
	}

	public final void searchTheWeb(@NonNull final String query) {
		final BrowserTab tab = mTabsManager.getCurrentTab();
		if (query.isEmpty()) return;
		// The template is the engine prefix followed by %s; the trimmed query and this template go
		// to smartUrlFilter, whose result loads in the current tab after the old load is stopped.
		String searchUrl = mSearchUrl;
		searchUrl += "%s";
		final String trimmedQuery = query.trim();
		if (tab != null) {
			tab.stopLoading();
			mPresenter.loadUrlInCurrentView(UrlUtils.smartUrlFilter(trimmedQuery, true, searchUrl));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent intent) {

		// For API < 21 (5.0 Lollipop)
		if (API < Build.VERSION_CODES.LOLLIPOP && requestCode == 1) {
			if (this.mUploadMessage == null) {
				return;
			}
			Uri result = null;
			if (intent != null && resultCode == RESULT_OK) {
				result = intent.getData();
			}
			this.mUploadMessage.onReceiveValue(result);
			this.mUploadMessage = null;
		}
		// For API >= 21 (5.0 Lollipop)
		if (requestCode == 1 && mFilePathCallback != null) {
			Uri[] results = null;
			// Check that the response is a good one
			if (resultCode == RESULT_OK) {
				if (intent == null) {
					// If there is no intent then we can assume that this is a single data input
					if (mCameraPhotoPath != null) {
						results = new Uri[]{Uri.parse(mCameraPhotoPath)};
					}
				} else {
					String dataString = intent.getDataString();
					if (dataString != null) {
						results = new Uri[]{Uri.parse(dataString)};
					}
				}
			}
			this.mFilePathCallback.onReceiveValue(results);
			this.mFilePathCallback = null;
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public synchronized void onBackPressed() {
		final BrowserTab tab = mTabsManager.getCurrentTab();

		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else if (tab != null) {
			Log.d(TAG, "onBackPressed");
			if (mSearch.hasFocus()) {
				showNormalMenu(mMenu);
				tab.requestFocus();
			} else if (tab.canGoBack()) {
				if (!tab.isShown()) {
					onHideCustomView();
				} else {
					tab.goBack();
				}
			} else {
				// With no video shown full screen, back may quit; a video is closed first.
				if (mCustomView == null && mCustomViewCallback == null) {
					// With the browser enabled, quitting needs two presses within a second: a
					// press at 5000 ms shows the toast, and a second at 5600 ms is before 6000 ms,
					// so it quits. With the browser disabled, one press quits.
					if (mSharedPreferences.getBoolean("BROWSER_ENABLED", true)) {
						// a second back press within a second quits
						if (System.currentTimeMillis() < mLastBackPressTime + 1000L) {
							super.onBackPressed();
						} else {
							Toast.makeText(this, "Press back again to quit", Toast.LENGTH_SHORT)
									.show();
						}
						mLastBackPressTime = System.currentTimeMillis();
					} else {
						super.onBackPressed();
					}
				} else if (mCustomView == null && mCustomViewCallback == null) {
					mPresenter.deleteTab(mTabsManager.positionOf(tab));
				} else {
					onHideCustomView();
				}
			}
		} else {
			Log.e(TAG, "This shouldn't happen ever");
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// Every button here acts on the current tab, so nothing happens without one.
		final BrowserTab tab = mTabsManager.getCurrentTab();
		if (tab == null) {
			return;
		}

		switch (v.getId()) {

			case R.id.action_toggle_desktop:
				tab.toggleDesktopUserAgent(this);
				tab.reload();
				break;

			case R.id.action_reading: {
				Intent intent = new Intent(this, ReadingActivity.class);
				intent.putExtra("ReadingUrl", tab.getUrl());
				startActivity(intent);
				break;
			}

			case R.id.arrow:
				// While the search box has focus, the arrow only moves focus back to the page;
				// otherwise it shows the tabs dialog or loads the home page, depending on the tabs
				// layout.
				if (mSearch != null && mSearch.hasFocus()) {
					tab.requestFocus();
					break;
				}
				if (mShowTabsInDrawer) {
					final TabsFragment tabsFragment =
							TabsFragment.createTabsFragment(isIncognito(), mShowTabsInDrawer);
					tabsFragment.show(getSupportFragmentManager(), "Showing dialog");
				} else {
					tab.loadHomePage();
				}
				break;

			// Find-bar buttons move through matches; quit clears the highlights and hides the bar.
			case R.id.button_back:
				tab.findPrevious();
				break;
			case R.id.button_next:
				tab.findNext();
				break;
			case R.id.button_quit:
				tab.clearFindMatches();
				mSearchBar.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");

		// In full-screen mode the toolbar is shown and put back at the top; the menu is rebuilt
		// and the toolbar height recomputed for the new orientation.
		if (mFullScreen) {
			showActionBar();
            mToolbarLayout.setTranslationY(0);
            setWebViewTranslation(mToolbarLayout.getHeight());

		}

		supportInvalidateOptionsMenu();
		updateToolbarHeight(newConfig);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A launcher start that lands on top of an existing task finishes itself, leaving the
		// running browser in place.
		if (!isTaskRoot()) {
			// The launcher started a second instance; finish it instead of stacking it.
			final Intent launchIntent = getIntent();
			final String intentAction = launchIntent.getAction();
			if (launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
					intentAction != null &&
					intentAction.equals(Intent.ACTION_MAIN)) {
				Log.w(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}

		// Injection comes before setContentView and binding, and the tabs manager and presenter
		// are built before initialize, which uses them all.
		CastApplication.getAppComponent().inject(this);

		setContentView(R.layout.activity_browser_main);
		// Inject the view items
		ButterKnife.bind(this);

		mTabsManager = new TabsManager();

		mPresenter = new BrowserPresenter(this, isIncognito());

		initialize(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the menu for showNormalMenu and hideMenuForSearch, and takes the advanced
		// detection check state from its preference.
		mMenu = menu;
		mForwardItem = menu.findItem(R.id.forward);

		menu.findItem(R.id.advancedVideoDetection).setChecked(mSharedPreferences.getBoolean("advanceVideoDetect", false));

		if (mForwardItem != null) {
			// The extra forward item is hidden when tabs live in the drawer (default false here).
			if (mPreferences.getShowTabsInDrawer(false)) {
				mForwardItem.setVisible(false);
			} else {
				mForwardItem.setVisible(true);
			}
		}
		mBackMenuItem = menu.findItem(R.id.action_back);
		mForwardMenuItem = menu.findItem(R.id.action_forward);
		if (mBackMenuItem != null) {
			if (mBackMenuItem.getIcon() != null) {
				mBackMenuItem.getIcon().setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
		if (mForwardMenuItem != null) {
			if (mForwardMenuItem.getIcon() != null) {
				mForwardMenuItem.getIcon().setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
		// With a fragment on the back stack, the browser menu items are hidden.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			hideMenuForSearch(menu);
		} else {
			showNormalMenu(menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// A null token removes every pending callback on the shared main handler, including the
		// delayed drawer closes.
		Handlers.MAIN.removeCallbacksAndMessages(null);
		if (mPresenter != null) {
			mPresenter.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The press time is recorded for onKeyUp; Enter while the search box has focus
				// searches its text.
				mKeyDownStartTime = System.currentTimeMillis();
				break;
			case KeyEvent.KEYCODE_ENTER:
				if (mSearch.hasFocus()) {
					searchTheWeb(mSearch.getText().toString());
				}
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// A back key held longer than the long-press timeout is consumed on release: with
				// a 500 ms timeout, an 800 ms hold does not go back.
				final long time = System.currentTimeMillis();
				// swallow the release of a long back press
				if (time - mKeyDownStartTime > ViewConfiguration.getLongPressTimeout()) {
					return true;
				}
				break;
			default:
				break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// Settings opens directly; the listed ids go to handleDrawerAction; any other item opens
		// MediaBrowserActivity with the item id, and this activity finishes when the browser is
		// disabled.
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (item.getItemId() == R.id.webBrowser ||
				item.getItemId() == R.id.pastLink ||
				item.getItemId() == R.id.rateus ||
				item.getItemId() == R.id.premiumPurchase ||
				item.getItemId() == R.id.revokePurchase ||
				item.getItemId() == R.id.clear_history ||
				item.getItemId() == R.id.moviesTrackt
		) {
			handleDrawerAction(item.getItemId());
		} else {
			Intent intent = new Intent(this, MediaBrowserActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("itemClicked", item.getItemId());
			startActivity(intent);
			if (!(mSharedPreferences.getBoolean("BROWSER_ENABLED", true)))
				finish();
		}
		mDrawerLayout.closeDrawer(GravityCompat.START);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case reads the tab and URL once, up front; asynchronous page callbacks below use
		// these captured values.
		final BrowserTab currentTab = mTabsManager.getCurrentTab();
		final String url = currentTab != null ? currentTab.getUrl() : null;
		switch (item.getItemId()) {

			case R.id.action_incognito: {
				startActivity(new Intent(this, IncognitoActivity.class));
				overridePendingTransition(R.anim.slide_up_in, R.anim.fade_out_scale);
				return true;
			}

			case R.id.action_new_tab: {
				newTab(null, true);
				return true;
			}

			case R.id.action_back: {
				if (currentTab != null && currentTab.canGoBack()) {
					currentTab.goBack();
				}
				return true;
			}

			// Both forward ids share one handler that only moves when the tab can go forward.
			case R.id.forward:
			case R.id.action_forward: {
				if (currentTab != null && currentTab.canGoForward()) {
					currentTab.goForward();
				}
				return true;
			}
			case android.R.id.home: {
				mDrawerLayout.openDrawer(GravityCompat.START);
				return true;
			}
			case R.id.action_find: {
				findInPage();
				return true;
			}
			case R.id.action_add_bookmark: {
				if (url != null && !UrlUtils.isSpecialUrl(url)) {
					// currentTab is non-null here, because a non-null url only comes from a tab.
					addBookmark(currentTab.getTitle(), url);
				}
				return true;
			}
			case R.id.action_add_to_homescreen: {
				if (currentTab != null) {
					final HistoryItem shortcut = new HistoryItem(currentTab.getUrl(), currentTab.getTitle());
					shortcut.setBitmap(currentTab.getFavicon());
					Utils.createShortcut(this, shortcut);
					Utils.showToast(this, "Added to homescreen");
				}
				return true;
			}
			case R.id.action_reading_mode: {
				if (url != null) {
					final Intent intent = new Intent(this, ReadingActivity.class);
					intent.putExtra("ReadingUrl", url);
					startActivity(intent);
				}
				return true;
			}
			case R.id.action_search_video: {
				searchMedia(url, null);
				return true;
			}
			case R.id.action_bookmarks: {
				new BookmarkPage(this).createBookmarkPage().subscribeOn(Scheduler.io()).observeOn(Scheduler.main()).subscribe(new ItemCallback<String>() {
					@Override
					public void onItem(@Nullable String value) {
						Preconditions.checkNonNull(value);
						if (mTabsManager.size() < 10) {
							if (url != null && currentTab != null) {
								if (url.startsWith("file://")) {
									currentTab.loadUrl(value);
								} else {
									newTab(value, true);
								}
							}
						} else {
							final BrowserTab tab = mTabsManager.getCurrentTab();
							if (tab != null) {
								tab.loadUrl(value);
							}
						}
					}
				});
				return true;
			}
			case R.id.action_history: {
				// Same placement rule as the bookmarks page above.
				new HistoryPage().createHistoryPage().subscribeOn(Scheduler.io()).observeOn(Scheduler.main())
						.subscribe(new ItemCallback<String>() {
							@Override
							public void onItem(@Nullable String value) {
								Preconditions.checkNonNull(value);

								if (mTabsManager.size() < 10) {
									if (url != null && currentTab != null) {
										if (url.startsWith("file://")) {
											currentTab.loadUrl(value);
										} else {
											newTab(value, true);
										}
									}
								} else {
									final BrowserTab tab = mTabsManager.getCurrentTab();
									if (tab != null) {
										tab.loadUrl(value);
									}
								}
							}
						});
				return true;
			}
			case R.id.action_downloads: {
				// Same placement rule as the bookmarks page.
				new DownloadsPage().getDownloadsPage().subscribeOn(Scheduler.io()).observeOn(Scheduler.main()).subscribe(new ItemCallback<String>() {
					@Override
					public void onItem(@Nullable String value) {
						Preconditions.checkNonNull(value);
						if (mTabsManager.size() < 10) {
							if (url != null && currentTab != null) {
								if (url.startsWith("file://")) {
									currentTab.loadUrl(value);
								} else {
									newTab(value, true);
								}
							}
						} else {
							final BrowserTab tab = mTabsManager.getCurrentTab();
							if (tab != null) {
								tab.loadUrl(value);
							}
						}
					}
				});
				return true;
			}
			case R.id.action_mostVisited: {
				// Same placement rule as the bookmarks page.
				new MostVisitedPage(this).createMostVisitedPage()
						.subscribeOn(Scheduler.io()).observeOn(Scheduler.main()).subscribe(new ItemCallback<String>() {
							@Override
							public void onItem(@Nullable String value) {
								Preconditions.checkNonNull(value);
								if (mTabsManager.size() < 10) {
									if (url != null && currentTab != null) {
										if (url.startsWith("file://")) {
											currentTab.loadUrl(value);
										} else {
											newTab(value, true);
										}
									}
								} else {
									final BrowserTab tab = mTabsManager.getCurrentTab();
									if (tab != null) {
										tab.loadUrl(value);
									}
								}
							}
						});
				return true;
			}
			case R.id.action_copy: {
				if (url != null && !UrlUtils.isSpecialUrl(url)) {
					// Special URLs are not copied; the link goes to the clipboard as plain text.
					final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					final ClipData clip = ClipData.newPlainText("label", url);
					clipboard.setPrimaryClip(clip);
					Utils.showSnackbar(this, R.string.message_link_copied);
				}
				return true;
			}
			case R.id.action_share: {
				final IntentUtils intentUtils = new IntentUtils(this);
				// The share title falls back to a fixed name when there is no tab.
				final String title = currentTab != null ? currentTab.getTitle() : "UVid";
				intentUtils.shareUrl(url, title);
				return true;
			}
			case R.id.action_settings: {
				final Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				return true;
			}
			case R.id.showNetworkTab: {
				NetworkTabDialog.Companion.newInstance().show(getSupportFragmentManager(), "networkTab");
				return true;
			}
			case R.id.advancedVideoDetection: {
				// The item is unchecked right away. Only the dialog's OK stores the preference,
				// which onCreateOptionsMenu later reads as the checked state, and reloads the
				// page. The dialog cannot be dismissed otherwise.
				mMenu.findItem(R.id.advancedVideoDetection).setChecked(false);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle("Advanced Video Detection")
						.setMessage(getString(R.string.advance_video_Detection))
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mSharedPreferences.edit().putBoolean("advanceVideoDetect", true).apply();
								if (mTabsManager != null && mTabsManager.getCurrentTab() != null) {
									mTabsManager.getCurrentTab().reload();
								}
							}
						});
				builder.show();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onPause() {
		// Unregistering throws when the receiver was never registered; that is logged and the
		// pause continues.
		try {
			super.onPause();
			Log.d(TAG, "onPause");
			mTabsManager.pauseAll();
			getApplication().unregisterReceiver(mNetworkReceiver);
		} catch (Exception e) {
			Log.e(TAG, "Receiver was not registered", e);
		}
		// An incognito window that is closing uses a slide-down exit animation.
		if (isIncognito() && isFinishing()) {
			overridePendingTransition(R.anim.fade_in_scale, R.anim.slide_down_out);
		}

	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		try {
			// A tab requested while fragments were on top clears the whole back stack so the
			// browser shows.
			if (mNewTabRequested && getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				mNewTabRequested = false;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		// Permission results go to the shared dispatcher before the default handling.
		PermissionDispatcher.getInstance().dispatch(permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

	@Override
	public void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {

		super.onResume();
		Log.d(TAG, "onResume");
		// A changed layout preference restarts the activity so the new layout applies.
		if (mLayoutPreference != mPreferences.getLayoutPreference()) {
			restart();
		}
		if (mSuggestionsAdapter != null) {
			mSuggestionsAdapter.refreshPreferences();
			mSuggestionsAdapter.refreshBookmarks();
		}

		// Order: tabs resume, preferences are reapplied (which sets mFullScreen), the menu is
		// rebuilt, then the toolbar is placed according to mFullScreen.
		mTabsManager.resumeAll(BrowserActivity.this);
		initializePreferences();
		supportInvalidateOptionsMenu();

		// Register internet state receiver
		final IntentFilter filter = new IntentFilter();
		filter.addAction(NETWORK_BROADCAST_ACTION);
		getApplication().registerReceiver(mNetworkReceiver, filter);
		if (mFullScreen) {
			overlayToolbarOnWebView();
		} else {
			putToolbarInRoot();
		}
		// Intent handling waits until tabs are initialized; getIntent is read again inside the
		// runnable.
		if (getIntent() != null) mTabsManager.doAfterInitialization(new Runnable() {
			@Override
			public void run() {
				handleNewIntent(getIntent());
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// The session connects on start and disconnects in onStop; the controls fragment is looked
		// up here for the media callbacks.
		mSessionConnector.connect(this);

		mControlsFragment = (PlaybackControlsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_playback_controls);

		if (shouldShowControls()) {
			showPlaybackControls();
		} else {
			hidePlaybackControls();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		mSessionConnector.disconnect();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		Log.d(TAG, "onWindowFocusChanged");
		// The last full-screen state is reapplied each time the window gets focus back.
		if (hasWindowFocus) {
			setFullscreen(mIsFullScreen, mIsImmersive);
		}
	}

	/** Slides the action bar down. */
	@Override
	public void showActionBar() {
		// Does nothing in full-screen mode. A zero height, before first layout, is replaced by a
		// measured height.
		if (mFullScreen) return;

		Log.d(TAG, "showActionBar");

		if (mToolbarLayout == null) return;

		int height = mToolbarLayout.getHeight();
		if (height == 0) {
			mToolbarLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			height = mToolbarLayout.getMeasuredHeight();
		}
		final int toolbarHeight = height;
		// Runs only when the toolbar is fully hidden: with 168 px, at a quarter of the way the
		// toolbar sits at -126 and the web view offset is 42.
		if (mToolbarLayout.getTranslationY() < -(toolbarHeight - 0.01f)) {
			Animation show = new Animation() {
				@Override
				public void applyTransformation(float interpolatedTime, Transformation t) {
					mToolbarLayout.setTranslationY(interpolatedTime * toolbarHeight - toolbarHeight);

					setWebViewTranslation(interpolatedTime * toolbarHeight);
				}
			};
			show.setDuration(250);
			mBrowserFrame.startAnimation(show);
		}
	}

	@Override
	public void configureActionBar() {
		super.configureActionBar();
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	public final void setFullscreen(boolean enabled, boolean immersive) {
		// Remembered for onWindowFocusChanged. Immersive mode hides both system bars and keeps
		// them hidden with sticky swipes; plain full screen only sets the window flag.
		mIsFullScreen = enabled;
		mIsImmersive = immersive;
		final Window window = getWindow();
		final View decor = window.getDecorView();
		if (enabled) {
			if (immersive) {
				// Hide all the system bars
				decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			} else {
				decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Unset the fullscreen flag, clearing the previous visibility flags
		else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	@Override
	public void updateToolbarOffset(float dY) {
		// A positive offset is capped at the toolbar height and moves only the web view: with a
		// 150 px toolbar, 200 becomes 150. A zero or negative offset moves the toolbar by its
		// negation, e.g. -30 gives 30, and resets the web view.
		if (dY > 0) {
			if (dY > mToolbarLayout.getHeight()) {
				dY = mToolbarLayout.getHeight();
			}
			mToolbarLayout.setTranslationY(0);
			setWebViewTranslation(dY);
		} else {
			mToolbarLayout.setTranslationY(-dY);
			setWebViewTranslation(0);
		}
	}

	/** Shows the stop icon while loading and the refresh icon otherwise. */
	public final void setIsLoading(boolean isLoading) {
		// While editing, the search box keeps its clear icon, so loading changes are not shown.
		if (!mSearch.hasFocus()) {
			mIcon = isLoading ? mDeleteIcon : mRefreshIcon;
			mSearch.setCompoundDrawables(null, null, mIcon, null);
		}
	}

	@Override
	public void showBlockedLocalFileDialog(@NonNull DialogInterface.OnClickListener yesAction) {
		// The dialog is skipped while finishing; cancel does nothing, and open runs yesAction.
		if (!isFinishing()) {
			BrowserDialog.setDialogSize(this, new AlertDialog.Builder(this)
					.setCancelable(true)
					.setTitle(R.string.title_warning)
					.setMessage(R.string.message_blocked_local)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.action_open, yesAction)
					.show());
		}
	}

	public final void setWebViewTranslation(float y) {
		// The web view moves only in full-screen mode and is otherwise kept at 0; the following
		// layout always moves. Controls are shown only while the offset is positive and
		// shouldShowControls allows it.
		if (mFullScreen && mCurrentView != null) {
			mCurrentView.setTranslationY(y);
		} else if (mCurrentView != null) {
			mCurrentView.setTranslationY(0);
		}
		if (mFollowingLayout != null) {
			mFollowingLayout.setTranslationY(y);
		}

		if (shouldShowControls() && y > 0) {
			showPlaybackControls();
		} else {
			hidePlaybackControls();
		}
	}

	@Override
	public void onBackButtonPressed() {
		// With no back history, back closes the tab.
		final BrowserTab tab = mTabsManager.getCurrentTab();
		if (tab != null) {
			if (tab.canGoBack()) {
				tab.goBack();
			} else {
				mPresenter.deleteTab(mTabsManager.positionOf(tab));
			}
		}
	}

	public final void showSearchInterfaceBar(@NonNull String query) {
		// The bar shows the query in quotes and sends its buttons to onClick.
		mSearchBar.setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.search_query)).setText("'" + query + "'");
		findViewById(R.id.button_next).setOnClickListener(this);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_quit).setOnClickListener(this);
	}

	@Override
	public void setTabView(@NonNull View tabView) {
		// Setting the same view again does nothing. Both views are detached first, and the new one
		// goes in at index 0, below an overlaid toolbar.
		if (mCurrentView == tabView) return;
		Log.d(TAG, "Setting the tab view");
		mBrowserFrame.setBackgroundColor(mBackgroundColor);
		removeViewFromParent(tabView);
		removeViewFromParent(mCurrentView);
		mBrowserFrame.addView(tabView, 0, MATCH_PARENT);
		if (mFullScreen) {
			// Full screen offsets by the toolbar's visible height: 168 + (-168) gives 0 when the
			// toolbar is hidden.
			tabView.setTranslationY(mToolbarLayout.getHeight() + mToolbarLayout.getTranslationY());
		} else {
			tabView.setTranslationY(0);
		}
		tabView.requestFocus();
		mCurrentView = tabView;
		showActionBar();
		// Drawers close 200 ms later, after the tab switch.
		Handlers.MAIN.postDelayed(new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.closeDrawers();
			}
		}, 200);
	}

	@Override
	public void showSnackbar(@StringRes int messageResource) {
		Utils.showSnackbar(this, messageResource);
	}

	public final void alignWithBrowserFrame(View view) {
		// Height cancels out, so the view moves up by the frame's y: a frame at 168 gives -168.
		view.setTranslationY(-view.getHeight() * (mBrowserFrame.getY() / view.getHeight()));
	}

	@Override
	public void onFullScreenChanged(boolean visible) {
	}

	public final synchronized void showTab(int position) {
		mPresenter.tabChanged(position);
	}

	@Override
	public void notifyTabViewAdded() {
		Log.d(TAG, "Notify Tab Added");
		mTabsView.tabAdded();
	}

	@Override
	public void notifyTabViewChanged(int position) {
		Log.d(TAG, "Notify Tab Changed: " + position);
		// The tabs view is updated before the current tab is told it was selected.
		mTabsView.tabChanged(position);
		BrowserTab tab = mTabsManager.getCurrentTab();

		if (tab != null) tab.onSelected();
	}

	@Override
	public void onTabChanged(BrowserTab tab) {
		// The media indicator follows whether the new tab already found media sources.
		mPresenter.tabChangeOccurred(tab);

		if (tab.getMediaSources().size() > 0) {
			mMediaSearchProgress.setMediaAvailable(true);
		} else {
			mMediaSearchProgress.setMediaAvailable(false);
		}
	}

	@Override
	public void removeTabView() {
		Log.d(TAG, "Remove the tab view");
		// Drawers close 200 ms later, as in setTabView.
		mBrowserFrame.setBackgroundColor(mBackgroundColor);
		removeViewFromParent(mCurrentView);
		mCurrentView = null;
		Handlers.MAIN.postDelayed(new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.closeDrawers();
			}
		}, 200);
	}

	@Override
	public void onTabsCleared() {}

	public boolean isIncognito() {
		// Returns false here; initialize, exit cleanup and suggestion setup all branch on it.
		return false;
	}

	@Override
	public void updateHistory(@Nullable String title, @NonNull String url) {
		addItemToHistory(title, url);
	}

	@Override
	public void closeActivity() {
		closeBrowser();
	}

	@NonNull
	public i.Single updateCookiePreference() {
		// The cookie setting runs only when the returned Single is subscribed, which
		// initializePreferences does on a worker.
		return new i.Single<>(() -> {
			CookieManager.getInstance().setAcceptCookie(true);
			return null;
		});
	}

	/**
	 * Closes the custom view when playback ends. onError returns false, so MediaPlayer then calls
	 * the completion listener and an error also closes the view.
	 */
	public class VideoCompletionListener implements MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			onHideCustomView();
		}

	}

	/**
	 * Drives the search box: editing starts with the real URL, submit keys search and return focus
	 * to the page, focus toggles the menu and icon, and taps on the trailing icon clear or
	 * refresh.
	 */
	public class SearchListener
			implements View.OnKeyListener, TextView.OnEditorActionListener, View.OnFocusChangeListener,
			View.OnTouchListener, SearchView.PreFocusListener {

		@Override
		public void onPreFocus() {
			final BrowserTab tab = mTabsManager.getCurrentTab();
			if (tab == null) return;
			final String url = tab.getUrl();
			// Special URLs are not placed in the box, and text being edited is not replaced.
			if (UrlUtils.isSpecialUrl(url) || mSearch.hasFocus()) {
				return;
			}
			mSearch.setText(url);
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId,
									  KeyEvent event) {

			// Any submit-style IME action, or Enter pressed down, hides the keyboard, searches the
			// text and returns focus to the page; other actions are left to the box.
			if (actionId == EditorInfo.IME_ACTION_GO ||
					actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_NEXT ||
					actionId == EditorInfo.IME_ACTION_SEND ||
					actionId == EditorInfo.IME_ACTION_SEARCH ||
					(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
				searchTheWeb(mSearch.getText().toString());
				final BrowserTab tab = mTabsManager.getCurrentTab();
				if (tab != null) {
					tab.requestFocus();
				}
			} else {
				return false;
			}
			return true;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			final BrowserTab tab = mTabsManager.getCurrentTab();
			// Losing focus brings back the loading icon, the page URL and the normal menu; gaining
			// focus hides the menu, selects all text and switches to the clear icon.
			if (!hasFocus && tab != null) {
				setIsLoading(tab.getProgress() < 100);
				updateUrl(tab.getUrl(), false);
				showNormalMenu(mMenu);
			} else if (hasFocus && tab != null) {
				hideMenuForSearch(mMenu);

				mSearch.requestFocus();
				((SearchView) v).selectAll();
				mIcon = mClearIcon;
				mSearch.setCompoundDrawables(null, null, mClearIcon, null);
			}
			if (!hasFocus) {
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
			}
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			switch (keyCode) {
				// Enter hides the keyboard, runs the search and moves focus to the page; the event
				// is consumed.
				case KeyEvent.KEYCODE_ENTER:
					// hide the keyboard
					final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
					searchTheWeb(mSearch.getText().toString());
					final BrowserTab tab = mTabsManager.getCurrentTab();
					if (tab != null) {
						tab.requestFocus();
					}
					return true;
				default:
					break;
			}
			return false;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Index 2 of getCompoundDrawables is the trailing icon. The tap area is the icon width
			// before the right padding: a 1000 px box with 20 px padding and a 60 px icon reacts
			// to x above 920.
			if (mSearch.getCompoundDrawables()[2] == null) {
				return false;
			}
			// a touch on the trailing icon clears the text or refreshes/stops the page
			if (event.getX() > mSearch.getWidth() - mSearch.getPaddingRight()
					- mIcon.getIntrinsicWidth()) {
				// Only the release acts, but every event in the area is consumed so the box does
				// not also handle it.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mSearch.hasFocus()) {
						mSearch.setText("");
					} else {
						refreshOrStop();
					}
				}
				return true;
			}
			return false;
		}
	}

}
