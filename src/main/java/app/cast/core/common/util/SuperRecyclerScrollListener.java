/*
 * Every downward scroll step checks the layout manager again, so onEmptyAction fires again on each
 * step while the last row stays visible.
 */
package app.cast.core.common.util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belbefen.apps.chrome.utils.SuperRecyclerView;

/**
 * Tells a SuperRecyclerView's listener when the list is scrolled down to its last row.
 */
public class SuperRecyclerScrollListener extends RecyclerView.OnScrollListener {
    private final SuperRecyclerView view;

    public SuperRecyclerScrollListener(SuperRecyclerView view) {
        this.view = view;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // A dy of 0 or less is skipped; with 20 items, a last visible position of 19 meets 19 >=
        // 20 - 1 and fires.
        if (dy > 0 && view.listener != null && view.layoutManager != null
                && view.layoutManager.findLastVisibleItemPosition() >= view.layoutManager.getItemCount() - 1) {
            view.listener.onEmptyAction();
        }
    }
}
