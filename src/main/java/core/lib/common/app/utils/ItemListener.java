package core.lib.common.app.utils;

import android.view.View;

/**
 * Hears taps and long presses on a list's rows, by position.
 */
public interface ItemListener {
    /**
     * The position may be -1 while the row leaves the list.
     */
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
