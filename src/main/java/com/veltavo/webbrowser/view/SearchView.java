package com.veltavo.webbrowser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/** The browser's address and search box; tells its listener just before a touch gives it focus. */
public class SearchView extends AppCompatAutoCompleteTextView {
    private PreFocusListener listener;

    /** Called before the box takes focus from a touch. */
    public interface PreFocusListener {
        void onPreFocus();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreFocusListener(PreFocusListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener hears only the lifting touch on a box not yet focused, so it fires once per
        // focus, before super gives focus.
        if (event.getAction() == MotionEvent.ACTION_UP && !hasFocus() && listener != null) {
            listener.onPreFocus();
        }
        // Runs after the listener, so focus changes only once the listener has acted.
        return super.onTouchEvent(event);
    }
}
