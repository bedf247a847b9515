/*
 * Sends a page's link, with its title as the subject, to other apps through the system share
 * chooser, started from the held activity.
 */
package utils;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

/** Hands a page to other apps. */
public class IntentUtils {
    private final Activity activity;

    public IntentUtils(Activity activity) {
        this.activity = activity;
    }

    public void shareUrl(@Nullable String url, @Nullable String title) {
        // A null link or one of the browser's own pages is not shared, and nothing is started.
        if (url == null || UrlUtils.isSpecialUrl(url)) return;
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(share, title));
    }
}
