package utils;

import android.util.Patterns;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Pattern;

import pages.BookmarkPage;
import pages.DownloadsPage;
import pages.HistoryPage;
import pages.MostVisitedPage;
import pages.StartPage;

/** Tells the browser's own pages apart and turns typed text into a link or a search. */
public final class UrlUtils {
    /**
     * Matches text with a known scheme, like mailto:a@b or about:blank. Such text is used as
     * typed.
     */
    private static final Pattern SCHEME = Pattern.compile(
            "(?i)((?:http|https|file|content|about)://|(?:data|about|javascript|content|mailto):)(.*)");

    private UrlUtils() {
    }

    /** The text as it is when it has a scheme, as a web link when it looks like one, else a search. */
    @NonNull
    public static String smartUrlFilter(@NonNull String text, boolean canBeSearch, @NonNull String searchUrl) {
        String url = text.trim();
        if (SCHEME.matcher(url).matches()) return url;
        if (!url.contains(" ") && Patterns.WEB_URL.matcher(url).matches()) return URLUtil.guessUrl(url);
        // With searching off, text that is no link gives an empty string.
        return canBeSearch ? URLUtil.composeSearchUrl(url, searchUrl, "%s") : "";
    }

    public static boolean isSpecialUrl(@Nullable String url) {
        // Every about: link counts. A file link counts only when it ends in one of the browser's
        // page file names.
        return url != null && (url.startsWith("about:") || url.startsWith("file://") && (
                url.endsWith(StartPage.FILENAME) || url.endsWith(BookmarkPage.FILENAME)
                        || url.endsWith(HistoryPage.FILENAME) || url.endsWith(DownloadsPage.FILENAME)
                        || url.endsWith(MostVisitedPage.FILENAME)));
    }

    public static boolean isBookmarkUrl(@Nullable String url) {
        return url != null && url.startsWith("file://") && url.endsWith(BookmarkPage.FILENAME);
    }

    public static boolean isHistoryUrl(@Nullable String url) {
        return url != null && url.startsWith("file://") && url.endsWith(HistoryPage.FILENAME);
    }
}
