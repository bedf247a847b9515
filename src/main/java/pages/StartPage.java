/*
 * Produces the browser's local HTML pages. createHomePage turns the selected engine's query link
 * into a GET form. links renders entries as an HTML list, and writePage wraps a body in a full
 * document, stores it in the app's files directory and answers a file: link. The bookmark,
 * history, downloads and most-visited pages reuse links and writePage, so each build overwrites
 * that page's own file.
 */
package pages;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belbefen.apps.chrome.browser.BrowserEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import i.Single;
import search.SearchEngineProvider;

/** The browser's start page: a search box for the chosen search engine. */
public class StartPage {
    public static final String FILENAME = "homepage.html";
    private final Context context;

    public StartPage(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Writes the page and answers its link. */
    @NonNull
    public Single<String> createHomePage() {
        return new Single<>(() -> {
            String query = new SearchEngineProvider(context).getCurrentSearchEngine().getQueryUrl();
            String action = query.substring(0, query.indexOf('?'));
            String field = query.substring(query.indexOf('?') + 1, query.indexOf('='));
            return writePage(context, FILENAME, "Start", "<form action=\"" + TextUtils.htmlEncode(action)
                    + "\"><input name=\"" + field + "\" type=\"search\" autofocus></form>");
        });
    }

    /** A list of links, newest first. */
    static String links(List<BrowserEntry> entries) {
        StringBuilder html = new StringBuilder("<ul>");
        for (BrowserEntry entry : entries) {
            // Both link and label are HTML-escaped; an entry with a null title shows its link as
            // the label.
            html.append("<li><a href=\"").append(TextUtils.htmlEncode(entry.getUrl())).append("\">")
                    .append(TextUtils.htmlEncode(entry.getTitle() == null ? entry.getUrl() : entry.getTitle()))
                    .append("</a></li>");
        }
        return html.append("</ul>").toString();
    }

    /** Writes one of the browser's pages into the app's files and answers its link. */
    static String writePage(Context context, String fileName, String title, String body) throws IOException {
        // The file sits in internal storage under a fixed name, so writing a page replaces its
        // previous copy.
        File file = new File(context.getFilesDir(), fileName);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\""
                + " content=\"width=device-width\"><title>" + TextUtils.htmlEncode(title) + "</title></head><body>"
                + body + "</body></html>";
        // try-with-resources closes the stream even when write throws; the IOException then
        // propagates out of writePage.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(html.getBytes(StandardCharsets.UTF_8));
        }
        return "file://" + file.getAbsolutePath();
    }
}
