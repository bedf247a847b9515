package browser;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import preferences.AppPreferences;
import ui.BrowserTab;
import utils.UrlUtils;

/** Opens, switches and closes the tabs of a browser screen, keeping the screen in step. */
public class BrowserPresenter {
    private final Activity activity;
    private final UIController view;
    private final TabsManager tabs;
    private final boolean incognito;

    /** The view is the browser screen. */
    public BrowserPresenter(@NonNull UIController view, boolean incognito) {
        // The view must also be an Activity, or this cast throws.
        this.activity = (Activity) view;
        this.view = view;
        // Read once, so the presenter and the screen work on the same TabsManager.
        this.tabs = view.getTabModel();
        this.incognito = incognito;
    }

    public void setupTabs(@Nullable Intent intent) {
        tabs.initializeTabs(activity, intent, incognito);
        view.notifyTabViewInitialized();
        view.updateTabNumber(tabs.size());
        // Puts the last tab in front. Skipped when no tab was opened, for example when the intent
        // brings a link and none were kept.
        if (tabs.size() > 0) tabChanged(tabs.last());
        view.onTabsReady();
    }

    /** A new tab for the link (the start page when null, blank when empty), brought to the front when asked. */
    public boolean newTab(@Nullable String url, boolean show) {
        BrowserTab tab = tabs.newTab(activity, url, incognito);
        view.notifyTabViewAdded();
        view.updateTabNumber(tabs.size());
        // newTab appends, so this is the last position.
        if (show) tabChanged(tabs.positionOf(tab));
        return true;
    }

    public void tabChanged(int position) {
        BrowserTab tab = tabs.switchToTab(position);
        // An out-of-range position leaves the front tab and the screen unchanged.
        if (tab == null) return;
        view.setTabView(tab.getWebView());
        view.notifyTabViewChanged(position);
        view.onTabChanged(tab);
    }

    /** Shows the state of the tab now in front. */
    public void tabChangeOccurred(@Nullable BrowserTab tab) {
        if (tab == null) return;
        // Any progress below 100 counts as still loading.
        view.updateUrl(tab.getUrl(), tab.getProgress() < 100);
        view.updateProgress(tab.getProgress());
        view.updateBackButton(tab.canGoBack());
        view.updateForwardButton(tab.canGoForward());
    }

    /** Closes the tab, keeping its link for recovery; closing the last one closes the screen. */
    public void deleteTab(int position) {
        BrowserTab tab = tabs.getTabAtPosition(position);
        if (tab == null) return;
        // Incognito tabs and special pages are not kept for recovery.
        if (!incognito && !UrlUtils.isSpecialUrl(tab.getUrl())) {
            new AppPreferences(activity).setSavedUrl(tab.getUrl());
        }
        // The tab is removed before the view is told, so updateTabNumber gets the new count.
        boolean wasCurrent = tabs.deleteTab(position);
        view.notifyTabViewRemoved(position);
        view.updateTabNumber(tabs.size());
        if (tabs.size() == 0) {
            view.removeTabView();
            view.closeActivity();
        } else if (wasCurrent) {
            // Fronts the tab that slid into the closed place, or the new last one. For example,
            // closing position 3 of four tabs leaves last() at 2, so tab 2 comes to the front.
            tabChanged(Math.min(position, tabs.last()));
        }
    }

    public void closeAllOtherTabs() {
        BrowserTab current = tabs.getCurrentTab();
        // Walks backwards so each removal shifts only positions already visited. Tabs are compared
        // by identity. With no front tab every tab is closed, and the last close closes the
        // screen.
        for (int position = tabs.last(); position >= 0; position--) {
            if (tabs.getTabAtPosition(position) != current) deleteTab(position);
        }
        view.onTabsCleared();
    }

    public void loadUrlInCurrentView(@NonNull String url) {
        BrowserTab tab = tabs.getCurrentTab();
        if (tab != null) tab.loadUrl(url);
    }

    public void findInPage(@NonNull String text) {
        BrowserTab tab = tabs.getCurrentTab();
        if (tab != null) tab.find(text);
    }

    public void onAutoCompleteItemPressed() {
        BrowserTab tab = tabs.getCurrentTab();
        if (tab != null) tab.requestFocus();
    }

    public void shutdown() {
        tabs.shutdown();
    }
}
