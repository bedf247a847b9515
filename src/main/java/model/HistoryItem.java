/*
 * Holds a page's link and optional title for the bookmarks and history lists, plus an icon
 * attached later. The link and title are fixed at construction, while the icon can be replaced or
 * cleared at any time.
 */
package model;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A page of the browser's bookmarks or history: its link, title and icon. */
public class HistoryItem {
    private final String url;
    private final String title;
    private Bitmap bitmap;

    public HistoryItem(@NonNull String url, @Nullable String title) {
        this.url = url;
        this.title = title;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    public String getTitle() {
        return title == null || title.isEmpty() ? url : title;
    }

    @Nullable
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(@Nullable Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
