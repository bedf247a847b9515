/*
 * RecyclerView that shows a one-row placeholder, text or a progress spinner, in place of an empty
 * list. An adapter with no items and no observers is not attached: it is kept as wrappedAdapter
 * and gets dataObserver registered, while EmptyAdapter stays in place. After every adapter change,
 * updateLayoutManager pairs EmptyAdapter with its own linear manager and any other adapter with
 * the caller's manager. Long presses record the child's position and item id for the context menu,
 * and the scroll listener is attached only while an EmptyListener is set.
 */
package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cast.core.common.util.SuperRecyclerDataObserver;
import app.cast.core.common.util.SuperRecyclerScrollListener;

import com.belbefen.apps.chrome.R;

public class SuperRecyclerView extends RecyclerView {


    public int padding;
    /**
     * From the showProgress attribute, default true; while true the placeholder shows the spinner
     * and hides the text, unless centerEmptyText overrides both.
     */
    public boolean showProgress;
    public String emptyText;
    public boolean centerEmptyText;
    public int emptyTextColor = Color.WHITE;


    public interface EmptyListener {
        void onEmptyAction();
    }

    public EmptyListener listener;
    public EmptyAdapter emptyAdapter;
    /**
     * Used only while EmptyAdapter is attached; the caller's manager is kept aside in
     * defaultLayoutManager.
     */
    public LinearLayoutManager emptyLayoutManager;
    public LinearLayoutManager layoutManager;
    public boolean emptyViewEnabled = true;
    public int spanCount = 3;
    public ItemContextInfo contextMenuInfo;
    /**
     * The last adapter checkEmptyAdapter found with no items; setEmptyTextAndNotify refreshes it.
     */
    public Adapter wrappedAdapter;
    public LayoutManager defaultLayoutManager;
    public OnScrollListener scrollListener;

    public static class ItemContextInfo implements ContextMenu.ContextMenuInfo {

        public final int position;
        public final long itemId;

        public ItemContextInfo(int position, long itemId) {
            this.position = position;
            this.itemId = itemId;
        }

    }

    public SuperRecyclerView(Context context) {
        this(context, null);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    public void initView(Context context, AttributeSet attrs, int defStyle) {

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SuperRecyclerView, defStyle, 0);

        emptyText = attributes.getString(R.styleable.SuperRecyclerView_emptyText);

        showProgress = attributes.getBoolean(R.styleable.SuperRecyclerView_showProgress, true);

        attributes.recycle();


        emptyLayoutManager = new LinearLayoutManager(getContext());

        emptyAdapter = new EmptyAdapter();

        // Runs before any caller layout manager exists, so updateLayoutManager applies
        // emptyLayoutManager and the view starts on the placeholder.
        setAdapter(emptyAdapter);

        // Built once here but only added to the view by updateScrollListeners while an
        // EmptyListener is set.
        scrollListener = new SuperRecyclerScrollListener(this);
    }


    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }


    @Override
    public void setAdapter(@Nullable Adapter adapter) {

        // EmptyAdapter always attaches directly. An empty adapter that already has observers, such
        // as dataObserver from an earlier call, is attached as is.
        if (adapter instanceof EmptyAdapter) {
            super.setAdapter(adapter);
        } else {
            // An empty adapter with no observers is not attached yet; the data observer watches
            // it and swaps it in when items arrive. A null adapter is set as it is.
            if ((checkEmptyAdapter(adapter)) && (!adapter.hasObservers())) {

                adapter.registerAdapterDataObserver(dataObserver);

            } else super.setAdapter(adapter);
        }

        // Example: an adapter with 0 items and no observers leaves EmptyAdapter and
        // emptyLayoutManager in place; an adapter with 5 items is attached and the caller's
        // manager is restored.
        updateLayoutManager();

    }


    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        defaultLayoutManager = layout;
        // The cast requires a LinearLayoutManager or a subclass. The manager is applied at once
        // even while EmptyAdapter is attached, and stays until the next adapter change reapplies
        // emptyLayoutManager.
        layoutManager = (LinearLayoutManager) layout;
    }


    private void updateLayoutManager() {

        if (getAdapter() instanceof EmptyAdapter) {
            applyLayoutManager(emptyLayoutManager);

        } else applyLayoutManager(defaultLayoutManager);
    }


    /**
     * Calls super directly so that internal swaps leave defaultLayoutManager and layoutManager
     * pointing at the caller's manager.
     */
    private void applyLayoutManager(LayoutManager manager) {
        super.setLayoutManager(manager);
    }


    @Override
    public boolean showContextMenuForChild(View originalView) {
        // Views with no adapter position (-1) and hidden views get no menu; otherwise the position
        // and item id are kept for getContextMenuInfo before the menu opens.
        final int longPressPosition = getChildAdapterPosition(originalView);
        if (longPressPosition >= 0 && originalView.isShown()) {
            contextMenuInfo = new ItemContextInfo(longPressPosition, getAdapter().getItemId(longPressPosition));
            return super.showContextMenuForChild(originalView);
        }

        return false;

    }

    @NonNull
    public final AdapterDataObserver dataObserver = new SuperRecyclerDataObserver(this);


    public void updateScrollListeners() {
        // Removing first means repeated calls never add the listener twice.
        removeOnScrollListener(scrollListener);
        if (listener != null) {
            addOnScrollListener(scrollListener);
        }
    }

    public void enableCenteredEmptyText() {
        centerEmptyText = true;
    }

    public void setEmptyListener(EmptyListener listener) {
        this.listener = listener;
        updateScrollListeners();
    }


    public void clearScrollListeners() {
        // This also drops scrollListener, which comes back only through a later setEmptyListener.
        clearOnScrollListeners();
    }


    /**
     * Null or non-empty adapters return false and leave wrappedAdapter unchanged; an adapter with
     * no items is recorded there as a side effect.
     */
    private boolean checkEmptyAdapter(Adapter adapter) {
        if (adapter == null) {
            return false;
        }
        if (adapter.getItemCount() < 1) {
            wrappedAdapter = adapter;
            return true;
        }

        return false;
    }


    @Override
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {

        if (adapter instanceof EmptyAdapter) {
            super.swapAdapter(adapter, removeAndRecycleExistingViews);
        } else {
            if ((checkEmptyAdapter(adapter)) && (!adapter.hasObservers())) {

                adapter.registerAdapterDataObserver(dataObserver);

            } else super.swapAdapter(adapter, removeAndRecycleExistingViews);
        }

        updateLayoutManager();


    }


    /**
     * @param text text added to empty state
     */
    public void setEmptyText(String text) {
        // Nothing is redrawn here; the text appears at the placeholder's next bind.
        this.emptyText = text;
    }

    /**
     * @param emptyText       text
     * @param centerEmptyText centered or not
     */
    public void setEmptyTextAndNotify(String emptyText, boolean centerEmptyText) {
        this.emptyText = emptyText;
        this.centerEmptyText = centerEmptyText;
        // With no adapter that was empty when set, the empty view itself is notified.
        (wrappedAdapter != null ? wrappedAdapter : emptyAdapter).notifyDataSetChanged();
    }

    /**
     * Sets the options for the SuperRecyclerView empty state.
     */
    public void setEmptyState(String emptyText, boolean centerEmptyText, int emptyTextColor) {
        // Like setEmptyText, this only stores values for the next bind.
        this.emptyText = emptyText;
        this.centerEmptyText = centerEmptyText;
        this.emptyTextColor = emptyTextColor;
    }


    /**
     * Always reports a single row: the placeholder.
     */
    public class EmptyAdapter extends Adapter<EmptyAdapter.EmptyViewHolder> {


        public class EmptyViewHolder extends ViewHolder {
            public TextView emptyText;
            public ProgressBar progressBar;

            public EmptyViewHolder(View itemView) {
                super(itemView);

                emptyText = itemView.findViewById(R.id.textView);

                progressBar = itemView.findViewById(R.id.progress);

            }
        }

        @Override
        public void onBindViewHolder(@NonNull EmptyViewHolder holder, int position) {
            holder.emptyText.setTextColor(emptyTextColor);

            if (!TextUtils.isEmpty(emptyText) && !showProgress) {
                holder.emptyText.setText(emptyText);
                holder.emptyText.setVisibility(View.VISIBLE);
            } else {
                holder.emptyText.setVisibility(View.GONE);
            }


            if (showProgress) {
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }


            // Centered mode overrides the choices above: the text shows, even if empty, and the
            // spinner is hidden whatever showProgress says.
            if (centerEmptyText) {
                holder.emptyText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.emptyText.setText(emptyText);
                // The cast requires the text view's parent in layout_empty_view to be a
                // RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.emptyText.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                holder.emptyText.setLayoutParams(params);

            }

        }

        @NonNull
        @Override
        public EmptyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_empty_view, parent, false);
            // The row takes the list's current width and height, so the placeholder fills the
            // view; before the list is laid out both are 0.
            v.setLayoutParams(new RelativeLayout.LayoutParams(parent.getWidth(), parent.getHeight()));
            return new EmptyViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }
}
