/*
 * Groups what is asked of the browser screen by caller: its state (the tab model, dark theme, UI
 * color), progress and navigation reports from the tabs, tab-list updates from the presenter, and
 * clicks from the tab list and toolbar. Each method is one call with no return value, except the
 * three state getters.
 */
package browser;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import dialog.BrowserDialogBuilder;
import ui.BrowserTab;

/** What the browser's tabs, presenter and panels ask of the browser screen. */
public interface UIController {
    // The screen's state
    TabsManager getTabModel();

    boolean isDarkTheme();

    @ColorInt
    int getUiColor();

    // From the tabs
    void updateUrl(@Nullable String url, boolean isLoading);

    void updateProgress(int progress);

    void updateBackButton(boolean canGoBack);

    void updateForwardButton(boolean canGoForward);

    void updateHistory(@Nullable String title, @NonNull String url);

    void changeToolbarBackground(@NonNull Bitmap favicon, @Nullable Drawable tabBackground);

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onShowCustomViewWithOrientation(View view, WebChromeClient.CustomViewCallback callback, int requestedOrientation);

    void onHideCustomView();

    void onCreateWindow(Message resultMsg, String url);

    /**
     * Takes a callback for an array of uris, where openFileChooser below takes a callback for a
     * single uri.
     */
    void showFileChooser(ValueCallback<Uri[]> filePathCallback);

    void openFileChooser(ValueCallback<Uri> uploadMsg);

    /**
     * yesAction is the listener to run if the user confirms in the dialog.
     */
    void showBlockedLocalFileDialog(@NonNull DialogInterface.OnClickListener yesAction);

    void handleNewTab(@NonNull BrowserDialogBuilder.NewTab type, @NonNull String url);

    void hideActionBar();

    void showActionBar();

    void resetToolbar();

    void updateToolbarOffset(float dY);

    void onFullScreenChanged(boolean visible);

    // From the presenter
    void setTabView(@NonNull View view);

    void removeTabView();

    void onTabChanged(BrowserTab tab);

    void notifyTabViewAdded();

    /**
     * These four notifications pair one to one with TabsView's tabAdded, tabRemoved, tabChanged
     * and tabsInitialized, with the same position arguments.
     */
    void notifyTabViewRemoved(int position);

    void notifyTabViewChanged(int position);

    void notifyTabViewInitialized();

    void updateTabNumber(int number);

    void onTabsReady();

    void onTabsCleared();

    /**
     * Takes a string resource id, not the text itself.
     */
    void showSnackbar(@StringRes int messageResource);

    void closeActivity();

    // From the tab list and the toolbar
    void tabClicked(int position);

    /**
     * Identifies the tab by object, while closeTabAt takes a position; TabsManager.positionOf
     * converts the tab to its position, and gives -1 when the tab is not held.
     */
    void tabCloseClicked(BrowserTab tab);

    void closeTabAt(int position);

    void showCloseDialog(int position);

    void newTabButtonClicked();

    void recoverClosedTab();

    void closeBrowser();

    void onHomeButtonPressed();

    void onBackButtonPressed();

    void onForwardButtonPressed();

    void onSuggestionSelected(String item);

    void playMediaFromUrl(String url);

    void onControlsReady();
}
