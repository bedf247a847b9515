/*
 * Wraps one NestedWebView per tab and mirrors its state. The WebViewClient and WebChromeClient
 * callbacks record link, title, icon, progress and every loaded resource, and forward changes to
 * the UIController activity only while this tab is the current one. Built-in pages (start,
 * bookmarks, history) are written by the pages classes and loaded by their file link once ready.
 * Links with other schemes go to other apps, file links wait for confirmation, and downloads go to
 * DownloadManager. onPageStarted clears the per-page lists, so they describe only the page being
 * loaded.
 */
package ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbefen.apps.chrome.R;
import com.veltavo.webbrowser.view.NestedWebView;

import org.json.JSONArray;
import org.json.JSONException;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import browser.UIController;
import dialog.BrowserDialogBuilder;
import helpers.MediaUtils;
import i.Single;
import i.Scheduler;
import pages.BookmarkPage;
import pages.HistoryPage;
import pages.StartPage;
import preferences.AppPreferences;
import utils.UrlUtils;

/**
 * One tab of the browser: a web view and what is known of its page (title, icon, progress, the
 * resources it loaded and the media among them). It reports to the screen while it is in front.
 */
public class BrowserTab {
    /**
     * Sites that branch on the user agent see a desktop Linux Chrome while desktop mode is on.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    /**
     * Answers the og:title meta content, or an empty string; evaluateJavascript hands the result
     * back JSON-encoded.
     */
    private static final String PAGE_TITLE_SCRIPT = "(function(){var m=document.querySelector("
            + "'meta[property=\"og:title\"]');return m?m.content:'';})()";

    /** What the page says of itself. */
    public static class Metadata {
        public String pageTitle;
    }

    public boolean searchingMedia;
    public final Metadata metadata = new Metadata();
    private final Activity activity;
    private final UIController ui;
    private final NestedWebView webView;
    /**
     * Media links are kept once each in first-load order; resources keeps every load, repeats
     * included.
     */
    private final List<String> mediaSources = new ArrayList<>();
    private final List<String> resources = new ArrayList<>();
    /**
     * The last requested or started link, answered by getUrl while the web view has none yet.
     */
    private String url = "";
    private String title;
    private Bitmap favicon;
    /**
     * 100 means idle. onProgressChanged overwrites it, and onReceivedTitle treats anything below
     * 100 as still loading.
     */
    private int progress = 100;
    private boolean desktop;

    /**
     * A tab of the browser screen showing the link: the start page when it is null, nothing when it
     * is empty.
     */
    public BrowserTab(@NonNull Activity activity, @Nullable String url, boolean incognito) {
        this.activity = activity;
        // The activity must implement UIController, or this cast throws.
        this.ui = (UIController) activity;
        webView = new NestedWebView(activity);
        webView.setId(View.generateViewId());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Incognito tabs get no DOM storage and do not load from the HTTP cache.
        settings.setDomStorageEnabled(!incognito);
        settings.setAllowFileAccess(true);
        // Multiple-window support routes a page's requests for a new window to onCreateWindow
        // below.
        settings.setSupportMultipleWindows(true);
        if (incognito) settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new TabClient());
        webView.setWebChromeClient(new TabChromeClient());
        // The user agent and content length are dropped; only link, disposition and MIME type
        // reach download.
        webView.setDownloadListener((link, userAgent, disposition, mimeType, length) -> download(link, disposition, mimeType));
        webView.setOnLongClickListener(v -> {
            WebView.HitTestResult hit = webView.getHitTestResult();
            // Only link or image-link hits with a known target open the link dialog; returning
            // false leaves other long presses to the web view.
            if (hit == null || hit.getExtra() == null || (hit.getType() != WebView.HitTestResult.SRC_ANCHOR_TYPE
                    && hit.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) return false;
            BrowserDialogBuilder.showLongPressedDialogForLink(activity, hit.getExtra());
            return true;
        });
        // null and empty differ: null loads the start page once it is written, while empty leaves
        // a blank web view for a later loadUrl.
        if (url == null) {
            loadHomePage();
        } else if (!url.isEmpty()) {
            loadUrl(url);
        }
    }

    private boolean isShownTab() {
        // An identity check against the model's current tab, so callbacks from background tabs
        // update only this object, not the screen.
        return ui.getTabModel().getCurrentTab() == this;
    }

    @NonNull
    public WebView getWebView() {
        return webView;
    }

    @NonNull
    public String getUrl() {
        // Prefers the web view's own link, and falls back to the last requested one before
        // anything has loaded.
        return webView.getUrl() != null ? webView.getUrl() : url;
    }

    @NonNull
    public String getTitle() {
        // Order: the title from onReceivedTitle, then the web view's title, then the new-tab
        // label.
        if (title != null && !title.isEmpty()) return title;
        String pageTitle = webView.getTitle();
        return pageTitle != null && !pageTitle.isEmpty() ? pageTitle : activity.getString(R.string.action_new_tab);
    }

    @Nullable
    public Bitmap getFavicon() {
        return favicon;
    }

    public int getProgress() {
        return progress;
    }

    /** Links of media the page loaded. */
    @NonNull
    public List<String> getMediaSources() {
        return mediaSources;
    }

    /** Everything the page loaded, in order. */
    @NonNull
    public List<String> getResources() {
        return resources;
    }

    public void loadUrl(@NonNull String link) {
        // Stored first so getUrl answers the link even before the web view reports it.
        url = link;
        webView.loadUrl(link);
    }

    public void loadHomePage() {
        show(new StartPage(activity).createHomePage());
    }

    public void loadBookmarkPage() {
        show(new BookmarkPage(activity).createBookmarkPage());
    }

    public void loadHistoryPage() {
        show(new HistoryPage().createHistoryPage());
    }

    private void show(Single<String> page) {
        // Writes the page through Scheduler.io() and loads its link through Scheduler.main();
        // WebView methods must be called on the UI thread.
        page.subscribeOn(Scheduler.io()).observeOn(Scheduler.main()).subscribe(this::loadUrl);
    }

    public void reload() {
        webView.reload();
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public boolean canGoForward() {
        return webView.canGoForward();
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    public void toggleDesktopUserAgent(Context context) {
        // Each call flips the mode, and null restores WebView's default agent. The change applies
        // from the next load; the current page is not reloaded here.
        desktop = !desktop;
        webView.getSettings().setUserAgentString(desktop ? DESKTOP_USER_AGENT : null);
    }

    public void find(@NonNull String text) {
        // findAllAsync reports matches through the web view's find listener; findNext then steps
        // forward (true) or back (false).
        webView.findAllAsync(text);
    }

    public void findNext() {
        webView.findNext(true);
    }

    public void findPrevious() {
        webView.findNext(false);
    }

    public void clearFindMatches() {
        webView.clearMatches();
    }

    public void setVisibility(int visibility) {
        webView.setVisibility(visibility);
    }

    public boolean isShown() {
        return webView.isShown();
    }

    public void requestFocus() {
        if (!webView.hasFocus()) webView.requestFocus();
    }

    public void setNetworkAvailable(boolean available) {
        webView.setNetworkAvailable(available);
    }

    /** The tab came to the front. */
    public void onSelected() {
        // Resumes a web view that pause() may have stopped, then takes focus so keys reach the
        // page.
        webView.onResume();
        requestFocus();
    }

    public void pause() {
        webView.onPause();
    }

    public void resume() {
        webView.onResume();
    }

    public void destroy() {
        // Loading stops before destroy; after destroy, this tab's web view must not be used again.
        webView.stopLoading();
        webView.destroy();
    }

    private void download(String link, String disposition, String mimeType) {
        // guessFileName derives the name from link, disposition and MIME type. That name is both
        // the notification title and the file name in the app's external Downloads folder, where
        // DownloadsPage lists it.
        String name = URLUtil.guessFileName(link, disposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link))
                .setMimeType(mimeType).setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name);
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        ui.showSnackbar(R.string.download_started);
    }

    private class TabClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String link, Bitmap icon) {
            // A new page resets the per-page state. The title waits for onReceivedTitle, the icon
            // is the one WebView passes, and the media and resource lists start empty.
            url = link;
            title = null;
            favicon = icon;
            metadata.pageTitle = null;
            mediaSources.clear();
            resources.clear();
            // Only the front tab moves the toolbar; true here and false in onPageFinished mark
            // whether the page is still loading.
            if (isShownTab()) {
                ui.updateUrl(link, true);
                ui.resetToolbar();
            }
        }

        @Override
        public void onPageFinished(WebView view, String link) {
            if (isShownTab()) {
                ui.updateUrl(link, false);
                ui.updateBackButton(canGoBack());
                ui.updateForwardButton(canGoForward());
            }
            // Links UrlUtils counts as special are kept out of history; others are recorded with
            // the title known when loading finishes.
            if (!UrlUtils.isSpecialUrl(link)) ui.updateHistory(getTitle(), link);
            view.evaluateJavascript(PAGE_TITLE_SCRIPT, value -> {
                try {
                    // The value arrives JSON-encoded, as in "\"My Show\"". Wrapping it in [ ] and
                    // reading item 0 unquotes it to My Show. A value that does not parse leaves
                    // pageTitle unchanged.
                    if (value != null) metadata.pageTitle = new JSONArray("[" + value + "]").optString(0);
                } catch (JSONException ignored) {
                }
            });
        }

        @Override
        public void onLoadResource(WebView view, String link) {
            // Every resource is recorded in load order, repeats included; a media link is added
            // once.
            resources.add(link);
            if (MediaUtils.isMediaUrl(link) && !mediaSources.contains(link)) mediaSources.add(link);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String link = request.getUrl().toString();
            // Links starting with http, about: or data:, and special links, stay in this web view;
            // false lets WebView load them itself.
            if (link.startsWith("http") || link.startsWith("about:") || link.startsWith("data:")
                    || UrlUtils.isSpecialUrl(link)) {
                return false;
            }
            if (link.startsWith("file://")) {
                // A file link waits for the user; confirming loads it in this same view.
                ui.showBlockedLocalFileDialog((dialog, which) -> view.loadUrl(link));
                return true;
            }
            try {
                // Any other scheme, such as intent: or mailto:, is parsed as an intent and handed
                // to another app. The tab never loads it, even when no app answers.
                activity.startActivity(Intent.parseUri(link, Intent.URI_INTENT_SCHEME));
            } catch (URISyntaxException | ActivityNotFoundException ignored) {
                // no app handles the link
            }
            return true;
        }
    }

    private class TabChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progress = newProgress;
            if (isShownTab()) ui.updateProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String pageTitle) {
            title = pageTitle;
            // The toolbar shows loading while progress is below 100.
            if (isShownTab()) ui.updateUrl(getUrl(), progress < 100);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            favicon = icon;
            // The toolbar takes its colour from the icon only when colour mode is on; the setting
            // is read again for each icon.
            if (isShownTab() && new AppPreferences(activity).getColorModeEnabled()) ui.changeToolbarBackground(icon, null);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            ui.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            ui.onHideCustomView();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The new window's message goes to the activity; returning true tells WebView the
            // request was taken up.
            ui.onCreateWindow(resultMsg, null);
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // Returning true means the activity now holds the callback and must answer it, even
            // with null, before another chooser can open.
            ui.showFileChooser(callback);
            return true;
        }

        /** Called by web views before Android 5. */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            ui.openFileChooser(uploadMsg);
        }
    }
}
