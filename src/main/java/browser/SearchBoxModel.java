package browser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import utils.UrlUtils;

/** What the search box shows for a page: the link while it loads, then its title. */
public class SearchBoxModel {
    @NonNull
    public String getDisplayContent(@NonNull String url, @Nullable String title, boolean isLoading) {
        // Special pages leave the box empty.
        if (UrlUtils.isSpecialUrl(url)) return "";
        // Shows the link while loading or when there is no title.
        return isLoading || title == null || title.isEmpty() ? url : title;
    }
}
