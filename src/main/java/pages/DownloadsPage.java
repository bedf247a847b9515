/*
 * Lists the files in the app's external Downloads directory as links in a local HTML page and
 * answers the page's file link. The work runs inside a Single.
 */
package pages;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.belbefen.apps.chrome.activities.CastApplication;
import com.belbefen.apps.chrome.browser.BrowserEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import i.Single;

/** The page listing the files the browser downloaded. */
public class DownloadsPage {
    public static final String FILENAME = "downloads.html";
    /**
     * Read from the application component when the object is built, so that component must exist
     * before a DownloadsPage is created.
     */
    private final Context context = CastApplication.getAppComponent().application;

    @NonNull
    public Single<String> getDownloadsPage() {
        return new Single<>(() -> {
            List<BrowserEntry> files = new ArrayList<>();
            File[] downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
            // listFiles answers null when the directory cannot be read; the page is then written
            // with an empty list.
            if (downloads != null) {
                // Each file becomes an entry built from its file: URI and its name, in listFiles
                // order, which Java does not define.
                for (File file : downloads) files.add(new BrowserEntry(0, Uri.fromFile(file).toString(), file.getName()));
            }
            return StartPage.writePage(context, FILENAME, "Downloads", StartPage.links(files));
        });
    }
}
