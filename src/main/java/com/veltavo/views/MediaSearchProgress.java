package com.veltavo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.belbefen.apps.chrome.R;

/**
 * The browser's media search indicator: a spinner while a page is searched for media, and a cast
 * button once media is found. A tap on the spinner asks for a new search.
 */
public class MediaSearchProgress extends FrameLayout {
    private final ProgressBar progress;
    private final ImageButton searchButton;

    /** Asked for a media search. */
    public interface OnSearchRequestedListener {
        void onSearchRequested();
    }

    public MediaSearchProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = new ProgressBar(context);
        searchButton = new ImageButton(context);
        searchButton.setImageResource(R.drawable.ic_cast_media);
        searchButton.setContentDescription(context.getString(R.string.touch_to_cast));
        // Both views are centred on top of each other, and only one is visible at a time.
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Starts in the searching state: spinner shown, cast button gone.
        setMediaAvailable(false);
    }

    public void setOnSearchRequestedListener(final OnSearchRequestedListener listener) {
        // Only the spinner asks for a search; the cast button gets no listener here.
        progress.setOnClickListener(view -> listener.onSearchRequested());
    }

    public View getSearchButton() {
        return searchButton;
    }

    /** Back to searching. */
    public void reset() {
        setMediaAvailable(false);
    }

    public void setMediaAvailable(boolean available) {
        // The hidden view is GONE rather than INVISIBLE, so it takes no space.
        progress.setVisibility(available ? GONE : VISIBLE);
        searchButton.setVisibility(available ? VISIBLE : GONE);
    }
}
