/*
 * Builds the bookmarks panel in code: a vertical layout holding two buttons that forward to the
 * host and a list of bookmark titles. The host activity must implement BookmarkUiController,
 * because onCreateView casts it. Bookmarks load off the main thread and, back on the main thread,
 * replace both the entry list and the adapter's titles together, so a list position indexes both
 * the same way. A long press deletes that bookmark, tells the host and reloads, and each of the
 * update callbacks reloads as well.
 */
package com.veltavo.webbrowser.browser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.browser.BrowserBookmarkProvider;
import com.belbefen.apps.chrome.browser.BrowserEntry;

import java.util.ArrayList;
import java.util.List;

import bookmark.BookmarkUiController;
import browser.BookmarksView;
import database.BookmarkManager;
import i.Single;
import i.Scheduler;
import model.HistoryItem;

/**
 * The bookmarks panel: the bookmarks (a tap opens one, a long press deletes it) and buttons to
 * bookmark the page and to open the history.
 */
public class DrawerFragment extends Fragment implements BookmarksView {
    /**
     * Held in the same order as the adapter's titles, so item() can map a list position back to
     * its entry here.
     */
    private final List<BrowserEntry> bookmarks = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static DrawerFragment createFragment(boolean isIncognito) {
        return new DrawerFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host activity does not implement
        // BookmarkUiController.
        final BookmarkUiController ui = (BookmarkUiController) requireActivity();
        Context context = requireContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button bookmark = new Button(context);
        bookmark.setText(R.string.action_add_bookmark);
        bookmark.setOnClickListener(view -> ui.bookmarkButtonClicked());
        Button history = new Button(context);
        history.setText(R.string.history);
        history.setOnClickListener(view -> ui.historyButtonClicked());
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> ui.bookmarkItemClicked(item(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            final HistoryItem item = item(position);
            // The delete runs on the io scheduler. The host is told and the list is reloaded only
            // once the delete reports back, on the main thread.
            new BookmarkManager(context).deleteBookmark(item).subscribeOn(Scheduler.io()).observeOn(Scheduler.main())
                    .subscribe(deleted -> {
                        ui.handleBookmarkDeleted(item);
                        reload();
                    });
            // Returning true consumes the long press, so no item click follows it.
            return true;
        });
        layout.addView(bookmark);
        layout.addView(history);
        // A height of zero with weight 1 lets the list take all the height left under the two
        // buttons.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        reload();
        return layout;
    }

    private HistoryItem item(int position) {
        BrowserEntry entry = bookmarks.get(position);
        return new HistoryItem(entry.getUrl(), entry.getTitle());
    }

    private void reload() {
        // Reload can be called by the update callbacks before the view exists or after the
        // fragment has detached, and then it does nothing.
        if (adapter == null || getContext() == null) return;
        // The background query is given the application context, not the activity's context.
        final Context context = getContext().getApplicationContext();
        new Single<>(() -> BrowserBookmarkProvider.getAllBookmarks(context)).subscribeOn(Scheduler.io()).observeOn(Scheduler.main()).subscribe(entries -> {
            // Both lists are cleared and refilled in the same callback, so position n in the list
            // always matches entry n.
            bookmarks.clear();
            bookmarks.addAll(entries);
            adapter.clear();
            for (BrowserEntry entry : entries) adapter.add(entry.getTitle());
        });
    }

    public void reinitializePreferences() {
        reload();
    }

    @Override
    public void handleUpdatedUrl(@NonNull String url) {
        reload();
    }

    @Override
    public void handleBookmarkDeleted(@NonNull HistoryItem item) {
        reload();
    }
}
