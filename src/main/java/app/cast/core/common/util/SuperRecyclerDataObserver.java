package app.cast.core.common.util;

import androidx.recyclerview.widget.RecyclerView;

import com.belbefen.apps.chrome.utils.SuperRecyclerView;

/**
 * Watches the adapter a SuperRecyclerView was given while it was empty: once it has items it
 * takes the empty view's place, and when it is emptied again the empty view comes back, its
 * spinner off.
 */
public class SuperRecyclerDataObserver extends RecyclerView.AdapterDataObserver {
    private final SuperRecyclerView view;

    public SuperRecyclerDataObserver(SuperRecyclerView view) {
        this.view = view;
    }

    @Override
    public void onChanged() {
        RecyclerView.Adapter<?> adapter = view.wrappedAdapter;
        // Any change ends loading, so the spinner never stays on once the adapter reports.
        view.showProgress = false;
        if (adapter != null && adapter.getItemCount() > 0) {
            if (view.getAdapter() != adapter) {
                view.setAdapter(adapter);
            }
        } else if (view.getAdapter() != view.emptyAdapter) {
            // The list has no items, or there is no adapter at all.
            view.setAdapter(view.emptyAdapter);
        } else {
            // The empty view is already shown, so it is redrawn to drop its spinner.
            view.emptyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        // Only inserts and removals can change whether the list is empty.
        onChanged();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        onChanged();
    }
}
