/*
 * Shows the host's open tabs as a dialog with a list of titles and a button for a new tab. The
 * host activity must implement UIController, because the dialog casts it. A tap or a long press
 * passes the list position to the host and dismisses the dialog. Each tab event rebuilds the
 * titles from the host's TabsManager in tab order, so a list position is the tab's position.
 */
package com.veltavo.webbrowser.browser.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belbefen.apps.chrome.R;

import browser.TabsManager;
import browser.TabsView;
import browser.UIController;

/** The list of open tabs: a tap shows a tab, a long press offers to close it. */
public class TabsFragment extends DialogFragment implements TabsView {
    private ArrayAdapter<String> adapter;

    public static TabsFragment createTabsFragment(boolean isIncognito, boolean showInDrawer) {
        TabsFragment fragment = new TabsFragment();
        Bundle arguments = new Bundle();
        // Only the incognito flag goes into the arguments, where onCreateDialog reads it to choose
        // the dialog's title.
        arguments.putBoolean("incognito", isIncognito);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host activity does not implement UIController.
        final UIController ui = (UIController) requireActivity();
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        ListView list = new ListView(requireContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            ui.tabClicked(position);
            dismiss();
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // The host gets the position and asks about closing the tab, and the list closes
            // first.
            ui.showCloseDialog(position);
            dismiss();
            return true;
        });
        refresh();
        // When there are no arguments, the dialog counts as not incognito.
        boolean incognito = getArguments() != null && getArguments().getBoolean("incognito");
        return new AlertDialog.Builder(requireContext())
                .setTitle(incognito ? R.string.action_incognito : R.string.tabs)
                .setView(list)
                .setPositiveButton(R.string.action_new_tab, (dialog, which) -> ui.newTabButtonClicked())
                .create();
    }

    private void refresh() {
        // Before onCreateDialog the adapter is null, and a detached fragment has no activity, so
        // in both cases there is nothing to refresh.
        if (adapter == null || getActivity() == null) return;
        TabsManager tabs = ((UIController) getActivity()).getTabModel();
        adapter.clear();
        // The titles are added in tab order, so list position 2 is tab 2, which is the number
        // tabClicked receives.
        for (int position = 0; position < tabs.size(); position++) {
            adapter.add(tabs.getTabAtPosition(position).getTitle());
        }
    }

    public void reinitializePreferences() {
        refresh();
    }

    @Override
    public void tabAdded() {
        refresh();
    }

    @Override
    public void tabRemoved(int position) {
        refresh();
    }

    @Override
    public void tabChanged(int position) {
        refresh();
    }

    @Override
    public void tabsInitialized() {
        refresh();
    }
}
