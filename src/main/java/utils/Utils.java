/*
 * Small helpers for the browser screens: short toasts and snackbars, dp-to-pixel conversion, a new
 * JPEG file in the public pictures folder, and pinned launcher shortcuts that reopen a page in
 * this app.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;

import model.HistoryItem;

/** Small helpers of the browser: messages, sizes, files and shortcuts. */
public final class Utils {
    private Utils() {
    }

    public static void showToast(@NonNull Context context, @NonNull String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showSnackbar(@NonNull Activity activity, @StringRes int resource) {
        View view = activity.findViewById(android.R.id.content);
        // A snackbar needs a view to attach to, so without the content view nothing is shown.
        if (view != null) Snackbar.make(view, resource, Snackbar.LENGTH_SHORT).show();
    }

    public static int dpToPx(float dp) {
        // Uses the system display density rather than a context's. For example, 24 dp at density
        // 2.75 gives round(66.0) = 66 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** A new file in the public pictures folder for a camera shot. */
    public static File createImageFile() throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the folder when it is missing, and fails only if it still is not a directory
        // afterwards.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("No folder " + folder);
        // createTempFile adds a unique part between the prefix and the suffix, so calls within the
        // same millisecond still get distinct files. The file is created empty.
        return File.createTempFile("JPEG_" + System.currentTimeMillis() + '_', ".jpg", folder);
    }

    /** Asks the launcher to pin a shortcut that opens the page here. */
    public static void createShortcut(@NonNull Activity activity, @NonNull HistoryItem item) {
        // setPackage keeps the view intent inside this app instead of letting other apps handle
        // the link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl())).setPackage(activity.getPackageName());
        // The URL doubles as the shortcut id, so pinning the same page again uses the same id.
        ShortcutInfoCompat.Builder shortcut = new ShortcutInfoCompat.Builder(activity, item.getUrl())
                .setIntent(intent).setShortLabel(item.getTitle());
        // Without a bitmap, no icon is set here.
        if (item.getBitmap() != null) shortcut.setIcon(IconCompat.createWithBitmap(item.getBitmap()));
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut.build(), null);
    }
}
