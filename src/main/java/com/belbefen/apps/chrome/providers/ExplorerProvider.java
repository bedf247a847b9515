/*
 * Lists local folders and media files as provider rows. query turns the first selection argument
 * into an extension filter held in a field, then queryBundles lists either the storage roots or
 * the directory named by the URI path through that filter. It keeps folders plus audio, video and
 * image files, and sorts the bundles by the requested order. getStorageRoots finds volumes from
 * the app's external files directories, falling back to parsing mount output.
 */
package com.belbefen.apps.chrome.providers;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import base.helpers.app.common.util.ExtensionFileFilter;
import com.belbefen.apps.chrome.utils.MediaFileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExplorerProvider extends AllScreenProvider {
    /**
     * Splits strings into text, digit runs, dots and whitespace and compares them token by token,
     * so numbers compare by value: "ep9" against "ep10" ties on "ep", then 9 < 10 gives -1.
     */
    public static class NaturalOrderComparator implements Comparator<String> {
        public static final Pattern TOKEN_PATTERN = Pattern.compile("\\d+|\\.|\\s");

        /**
         * Returns alternating text and matched tokens, keeping the empty text between adjacent
         * matches: "ep10.mp4" gives ["ep", "10", "", ".", "mp4"].
         */
        private List<String> tokenize(String string) {
            Matcher matcher = TOKEN_PATTERN.matcher(string);
            List<String> tokens = new ArrayList<>();
            int lastIndex = 0;
            while (matcher.find()) {
                tokens.add(string.substring(lastIndex, matcher.start()));
                tokens.add(matcher.group());
                lastIndex = matcher.end();
            }
            tokens.add(string.substring(lastIndex));
            return tokens;
        }

        @Override
        public int compare(String o1, String o2) {
            Iterator<String> tokens1 = tokenize(o1).iterator();
            Iterator<String> tokens2 = tokenize(o2).iterator();
            int result;
            while (true) {
                // When one string runs out of tokens first it sorts first; running out together
                // means the strings are equal.
                if (!tokens1.hasNext() && !tokens2.hasNext()) {
                    return 0;
                }
                if (!tokens1.hasNext() && tokens2.hasNext()) {
                    return -1;
                }
                if (tokens1.hasNext() && !tokens2.hasNext()) {
                    return 1;
                }
                // Both have more tokens
                String token1 = tokens1.next();
                String token2 = tokens2.next();
                try {
                    // Both tokens must parse as longs; an empty, non-numeric or too-long digit
                    // token throws, and the pair falls back to text comparison.
                    long id1 = Long.valueOf(token1);
                    long id2 = Long.valueOf(token2);
                    result = id1 < id2 ? -1 : id1 == id2 ? 0 : 1;
                    if (result == 0) {
                        // Equal values with different padding put the longer token first, so "007"
                        // precedes "7".
                        result = -Integer.compare(token1.length(), token2.length());
                    }
                } catch (NumberFormatException e) {
                    // Text tokens compare case-insensitively, so "a" and "A" tie and the
                    // comparison moves on to the next tokens.
                    result = token1.compareToIgnoreCase(token2);
                }
                if (result != 0) {
                    return result;
                }
            }
        }
    }

    /**
     * Prefix for folder rows' MEDIA_URI; the folder's absolute path is appended to it.
     */
    public String fileUriPrefix = "content://com.belbefen.apps.chrome.providers.local.filesExplorer";

    /**
     * Set by query before each listing; null lets listFiles return every entry.
     */
    public ExtensionFileFilter fileFilter = null;

    @Override
    public List<Bundle> queryBundles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String baseUri = uri.toString().replace(uri.getEncodedPath(), "");
        baseUri = baseUri.substring(0, baseUri.indexOf("?"));
        String path = uri.getPath();
        List<Bundle> list = new ArrayList<>();
        File files[];
        if (TextUtils.isEmpty(path)) {// No path: list the storage roots, or the external storage directory
            files = getStorageRoots();
            // With fewer than two roots, the external storage directory's own entries are listed
            // instead of a single root entry.
            if (files == null || files.length < 2) {
                files = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).listFiles(fileFilter);
            }

        } else {
            files = new File(path).listFiles(fileFilter);
        }
        if (files != null) {
            for (File file : files) {
                Bundle media = new Bundle();
                // MEDIA_ID is the authority URI plus the absolute path, so querying that ID lists
                // this entry's contents.
                media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(baseUri)
                        .buildUpon().appendEncodedPath(file.getAbsolutePath()).toString());

                media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, file.getName());

                if (file.isDirectory()) {
                    media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, fileUriPrefix + file.getAbsolutePath());
                    media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "folder");
                    list.add(media);
                } else {
                    String type = MediaFileUtils.getMimeType(file.getAbsolutePath(), false);

                    // Files whose MIME type is unknown or is not audio, video or image are left
                    // out.
                    if (TextUtils.isEmpty(type) || !(type.contains("audio") || type.contains("video") || type.contains("image")))
                        continue;
                    media.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, MediaFileUtils.getArtUri(getContext(), file.getPath()));

                    media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, file.getAbsolutePath());
                    media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, file.getParent());
                    media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, type);
                    media.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, MediaFileUtils.getDuration(file.getAbsolutePath()));
                    list.add(media);
                }
            }
            // sortOrder is "field,direction", e.g. "SORT_NAME,SORT_DESCENDING"; a non-null value
            // needs both parts or order[1] throws, and an unmatched pair keeps the listFiles
            // order.
            String[] order = sortOrder == null ? null : sortOrder.split(",");
            if (order == null) {
                // Collections.sort is stable, so the folder-first pass keeps the name order within
                // the folders and within the files.
                Collections.sort(list, new MediaFileUtils.NameSortComparator(false));
                Collections.sort(list, new MediaFileUtils.FolderFirstComparator(false));
            } else if (order[0].equals(SORT_BY_NAME) && order[1].equals(SORT_ASCENDING_KEY)) {
                Collections.sort(list, new MediaFileUtils.NameSortComparator(false));
                Collections.sort(list, new MediaFileUtils.FolderFirstComparator(false));
            } else if (order[0].equals(SORT_BY_NAME) && order[1].equals(SORT_DESCENDING_KEY)) {
                Collections.sort(list, new MediaFileUtils.NameSortComparator(true));
                Collections.sort(list, new MediaFileUtils.FolderFirstComparator(true));
            } else if (order[0].equals(SORT_BY_DATE_ADDED) && order[1].equals(SORT_ASCENDING_KEY)) {
                Collections.sort(list, new MediaFileUtils.DateAddedComparator(false));
            } else if (order[0].equals(SORT_BY_DATE_ADDED) && order[1].equals(SORT_DESCENDING_KEY)) {
                Collections.sort(list, new MediaFileUtils.DateAddedComparator(true));
            }
        }
        return list;
    }

    public File[] getStorageRoots() {
        List<String> rootsDirList = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Each app-specific directory such as "/storage/emulated/0/Android/data/pkg/files" is
            // cut before "/Android" to its volume root "/storage/emulated/0"; null entries are
            // skipped.
            for (File dir : getContext().getExternalFilesDirs(null)) {
                if (dir != null) {
                    rootsDirList.add(dir.getPath().split("/Android")[0]);
                }
            }
        }

        // Fallback when no directory was found: the output of the mount command is read whole and
        // scanned; if the command fails the output stays empty and no roots are added.
        if (rootsDirList.isEmpty()) {

            String mounts = "";
            Process process = null;
            try {
                process = Runtime.getRuntime().exec("mount");
                process.waitFor();

                InputStream input = process.getInputStream();

                byte[] buffer = new byte[1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    mounts += new String(buffer, 0, count);
                }

                input.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            for (String line : mounts.split("\n")) {
                // Keeps writable lines that mention vold or media_rw and an sdcard or filesystem
                // name, except asec ones, and adds every slash-led field that lacks "vold".
                if (!line.toLowerCase(Locale.US).contains("asec")
                        && line.matches("(?i).*(vold|media_rw).*(sdcard|vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    for (String part : line.split(" ")) {
                        if (part.startsWith("/") && !part.toLowerCase(Locale.US).contains("vold")) {
                            rootsDirList.add(part);
                        }
                    }
                }
            }
        }
        File roots[] = new File[rootsDirList.size()];
        for (int i = 0; i < rootsDirList.size(); i++) {
            roots[i] = new File(rootsDirList.get(i));
        }
        return roots;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The first selection argument, if any, becomes the single extension accepted by the
        // listing; otherwise the filter is cleared so an earlier extension does not carry over.
        if (selectionArgs != null && selectionArgs[0] != null) {
            fileFilter = new ExtensionFileFilter(false, new String[]{selectionArgs[0]});
        } else fileFilter = null;
        return toCursor(queryBundles(uri, projection, selection, selectionArgs, sortOrder));
    }
}
