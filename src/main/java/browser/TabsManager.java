package browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import preferences.AppPreferences;
import ui.BrowserTab;
import utils.UrlUtils;

/** The open tabs of a browser screen and the one in front; keeps their links for the next start. */
public class TabsManager {
    private final List<BrowserTab> tabs = new ArrayList<>();
    private final List<Runnable> waiting = new ArrayList<>();
    private BrowserTab current;
    private boolean initialized;
    private AppPreferences preferences;

    /** A new tab at the end, for the link (the start page when null). */
    @NonNull
    public BrowserTab newTab(@NonNull Activity activity, @Nullable String url, boolean incognito) {
        // Set here too, so saveState works for tabs made before initializeTabs.
        preferences = new AppPreferences(activity);
        BrowserTab tab = new BrowserTab(activity, url, incognito);
        tabs.add(tab);
        return tab;
    }

    /**
     * Reopens the tabs kept at the last exit (not in incognito), or the start page when there are
     * none and the intent brings no link of its own, then runs what waited for the tabs.
     */
    public void initializeTabs(@NonNull Activity activity, @Nullable Intent intent, boolean incognito) {
        preferences = new AppPreferences(activity);
        String saved = preferences.getSavedTabs();
        if (!incognito && saved != null && preferences.getRestoreLostTabsEnabled()) {
            // saveState ends every link with a newline; empty pieces are skipped.
            for (String url : saved.split("\n")) {
                if (!url.isEmpty()) newTab(activity, url, false);
            }
        }
        // The kept links are cleared in every case, incognito included, so they are reopened at
        // most once.
        clearSavedState();
        // An intent carrying a link is left to open its own tab, so no start page is added.
        if (tabs.isEmpty() && (intent == null || intent.getDataString() == null)) {
            newTab(activity, null, incognito);
        }
        initialized = true;
        // initialized is set first, so work queued from inside a runnable runs at once. The loop
        // runs over a copy because the list is cleared afterwards.
        for (Runnable runnable : new ArrayList<>(waiting)) runnable.run();
        waiting.clear();
    }

    /** Runs now when the tabs are up, else once they are. */
    public void doAfterInitialization(@NonNull Runnable runnable) {
        if (initialized) runnable.run(); else waiting.add(runnable);
    }

    @Nullable
    public BrowserTab getCurrentTab() {
        return current;
    }

    @Nullable
    public BrowserTab switchToTab(int position) {
        BrowserTab tab = getTabAtPosition(position);
        // An out-of-range position keeps the current front tab.
        if (tab != null) current = tab;
        return tab;
    }

    @Nullable
    public BrowserTab getTabAtPosition(int position) {
        // Returns null outside 0..size()-1, which includes the -1 that last() gives when there are
        // no tabs.
        return position >= 0 && position < tabs.size() ? tabs.get(position) : null;
    }

    public int positionOf(@Nullable BrowserTab tab) {
        // Returns -1 when the tab is not in the list.
        return tabs.indexOf(tab);
    }

    public int indexOfCurrentTab() {
        return tabs.indexOf(current);
    }

    public int size() {
        return tabs.size();
    }

    public int last() {
        // Returns -1 when there are no tabs.
        return tabs.size() - 1;
    }

    /** Closes the tab; answers whether it was the one in front. */
    public boolean deleteTab(int position) {
        BrowserTab tab = getTabAtPosition(position);
        if (tab == null) return false;
        tabs.remove(position);
        tab.destroy();
        // When the front tab is closed, current becomes null and the caller must pick the next
        // front tab.
        if (tab != current) return false;
        current = null;
        return true;
    }

    public void notifyConnectionStatus(boolean connected) {
        for (BrowserTab tab : tabs) tab.setNetworkAvailable(connected);
    }

    public void pauseAll() {
        for (BrowserTab tab : tabs) tab.pause();
    }

    public void resumeAll(Context context) {
        for (BrowserTab tab : tabs) tab.resume();
    }

    /** Keeps the tabs' links for the next start. */
    public void saveState() {
        StringBuilder urls = new StringBuilder();
        for (BrowserTab tab : tabs) {
            // Two kept tabs a and b give "a\nb\n"; special pages are left out.
            if (!UrlUtils.isSpecialUrl(tab.getUrl())) urls.append(tab.getUrl()).append('\n');
        }
        // Nothing is kept before a tab has been created or the tabs initialized.
        if (preferences != null) preferences.setSavedTabs(urls.toString());
    }

    public void clearSavedState() {
        if (preferences != null) preferences.setSavedTabs(null);
    }

    /** Closes every tab. */
    public void shutdown() {
        for (BrowserTab tab : tabs) tab.destroy();
        tabs.clear();
        current = null;
        // Work passed to doAfterInitialization waits again until the next initializeTabs.
        initialized = false;
    }
}
