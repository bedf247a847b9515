/*
 * Shows a page's text on its own. The url is shown as the title at first. The page is then fetched
 * on a worker thread, its title and paragraph markup are extracted, and back on the main thread
 * both are shown as formatted HTML text, or a failure message is shown when the page could not be
 * read.
 */
package com.veltavo.webbrowser.reading.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belbefen.apps.chrome.R;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import butterknife.ButterKnife;
import i.Single;
import i.Scheduler;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Reading mode: the title and the paragraphs of the page given as "ReadingUrl", without the rest. */
public class ReadingActivity extends AppCompatActivity {
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static final Pattern PARAGRAPH = Pattern.compile("(?is)<p[\\s>].*?</p>");
    /**
     * The backreference requires the same closing tag, so a nav block is removed from its opening
     * nav tag up to the first closing nav tag.
     */
    private static final Pattern HIDDEN = Pattern.compile("(?is)<(script|style|head|nav|header|footer)[\\s>].*?</\\1>");
    public TextView mTitle;
    public TextView mBody;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading);
        ButterKnife.bind(this);
        final String url = getIntent().getStringExtra("ReadingUrl");
        // Without a url there is nothing to load, so the screen closes at once.
        if (url == null) {
            finish();
            return;
        }
        mTitle.setText(url);
        new Single<>(() -> read(url)).subscribeOn(Scheduler.worker()).observeOn(Scheduler.main()).subscribe(page -> {
            // A null page means the fetch failed or the response was not usable.
            if (page == null) {
                mBody.setText(R.string.reading_failed);
            } else {
                mTitle.setText(Html.fromHtml(page[0]));
                mBody.setText(Html.fromHtml(page[1]));
            }
        });
    }

    /** The page's title and text, or null when it cannot be had. */
    private static String[] read(String url) {
        String html;
        // Each call builds its own client, and try-with-resources closes the response on every
        // path.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            html = response.body().string();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        // The title is matched on the unstripped page, because HIDDEN removes the head where the
        // title lives.
        Matcher title = TITLE.matcher(html);
        String body = HIDDEN.matcher(html).replaceAll("");
        StringBuilder text = new StringBuilder();
        Matcher paragraph = PARAGRAPH.matcher(body);
        while (paragraph.find()) text.append(paragraph.group());
        // When no title is found the url is used, and when no paragraph is found the whole
        // stripped body is used. Example: a page with two p blocks gives those two blocks joined.
        return new String[]{title.find() ? title.group(1) : url, text.length() > 0 ? text.toString() : body};
    }
}
