package com.veltavo.providers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbefen.apps.chrome.utils.MediaFileUtils;
import com.connectsdk.model.CastMediaInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import helpers.MediaUtils;
import i.Single;
import i.Scheduler;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Finds the playable media on a web page, and resolves a page link to the link of its media. */
public class MediaInfoProvider {
    /** The key under which a result names the page it was searched for, as the browser reads it. */
    public static final String SOURCE_URL = "https://api.instagram.com/v1/users/";
    /**
     * Matches quoted values of src, href, content, file or url, as attributes or keys, in either
     * quote style; group 1 is the link without quotes, whitespace or angle brackets.
     */
    private static final Pattern LINK = Pattern.compile("(?i)(?:src|href|content|file|url)\\s*[=:]\\s*[\"']([^\"'<>\\s]+)[\"']");
    private static MediaInfoProvider instance;
    private final OkHttpClient client = new OkHttpClient();
    /** The first media link that a search found, by the page searched. */
    private final Map<String, String> found = new ConcurrentHashMap<>();

    /** Told on the main thread of the media found (maybe none); the result is the search's extras and SOURCE_URL. */
    public interface Callback {
        void onResult(String key, List<CastMediaInfo> media, Bundle result);
    }

    /**
     * The context is not used; one provider and its found links are shared by the whole app.
     */
    public static synchronized MediaInfoProvider getInstance(Context context) {
        if (instance == null) instance = new MediaInfoProvider();
        return instance;
    }

    /** The link itself when it is media, else a media link carried in its query, else the media a search found on that page; null when none. */
    @Nullable
    public String getMediaUrl(@NonNull String url) {
        if (MediaUtils.isMediaUrl(url)) return url;
        Uri uri = Uri.parse(url);
        // Only the first query value that is itself a media link counts, in the order the names
        // come.
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            if (MediaUtils.isMediaUrl(value)) return value;
        }
        // Null until a search of exactly this url has found media.
        return found.get(url);
    }

    public void searchMedia(@NonNull final String url, @NonNull Bundle extras, @NonNull final Callback callback) {
        // A copy, so the caller's extras are left as they were.
        final Bundle result = new Bundle(extras);
        result.putString(SOURCE_URL, url);
        final String title = extras.getString("android.intent.extra.TITLE");
        // The page is loaded off the main thread; the callback runs on the main thread.
        new Single<>(() -> findMedia(url, title)).subscribeOn(Scheduler.worker()).observeOn(Scheduler.main())
                .subscribe(media -> callback.onResult(url, media, result));
    }

    /** The link when it is media, else the media links on the page it loads. */
    private List<CastMediaInfo> findMedia(String url, String title) throws IOException {
        String direct = getMediaUrl(url);
        if (direct != null) {
            return Collections.singletonList(new CastMediaInfo(direct, title, MediaFileUtils.getMimeType(direct, true)));
        }
        List<CastMediaInfo> media = new ArrayList<>();
        HttpUrl page = HttpUrl.parse(url);
        // A url OkHttp cannot parse, such as one without http or https, yields no media.
        if (page == null) return media;
        List<String> seen = new ArrayList<>();
        try (Response response = client.newCall(new Request.Builder().url(page).build()).execute()) {
            // A failed response gives an empty list and records nothing.
            if (!response.isSuccessful() || response.body() == null) return media;
            Matcher matcher = LINK.matcher(response.body().string());
            while (matcher.find()) {
                // Relative links resolve against the page, and &amp; from the markup turns back
                // into &.
                HttpUrl link = page.resolve(matcher.group(1).replace("&amp;", "&"));
                // seen keeps page order and drops repeats of the same link.
                if (link != null && MediaUtils.isMediaUrl(link.toString()) && !seen.contains(link.toString())) {
                    seen.add(link.toString());
                    media.add(new CastMediaInfo(link.toString(), title, MediaFileUtils.getMimeType(link.toString(), true)));
                }
            }
        }
        // Only the first link is kept, and getMediaUrl later returns it for this page.
        if (!media.isEmpty()) found.put(url, media.get(0).getUrl());
        return media;
    }
}
