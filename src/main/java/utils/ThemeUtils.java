/*
 * Colours for the light and dark looks, and icons tinted to match them. Primary and status-bar
 * colours are read from the current theme's attributes. Background, icon and hint colours are
 * fixed values, chosen by the dark flag where one is given. getThemedDrawable tints its own copy
 * of a drawable with the icon colour, and getThemedBitmap renders that copy into a bitmap.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/** Colours of the browser's light and dark looks, and icons tinted for them. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    @ColorInt
    public static int getPrimaryColor(@NonNull Context context) {
        // Read from the context's theme, so each theme can give a different colour.
        return getColor(context, androidx.appcompat.R.attr.colorPrimary);
    }

    @ColorInt
    public static int getStatusBarColor(@NonNull Context context) {
        return getColor(context, androidx.appcompat.R.attr.colorPrimaryDark);
    }

    @ColorInt
    public static int getLightBackgroundColor(@NonNull Context context) {
        return Color.WHITE;
    }

    @ColorInt
    public static int getDarkBackgroundColor(@NonNull Context context) {
        return Color.rgb(0x30, 0x30, 0x30);
    }

    @ColorInt
    public static int getIconLightThemeColor(@NonNull Context context) {
        return Color.rgb(0x44, 0x44, 0x44);
    }

    @ColorInt
    public static int getIconDarkThemeColor(@NonNull Context context) {
        return Color.WHITE;
    }

    @ColorInt
    public static int getIconThemeColor(@NonNull Context context, boolean dark) {
        return dark ? getIconDarkThemeColor(context) : getIconLightThemeColor(context);
    }

    @ColorInt
    public static int getHintTextColor(boolean dark) {
        return dark ? Color.LTGRAY : Color.GRAY;
    }

    @NonNull
    public static Drawable getThemedDrawable(@NonNull Context context, @DrawableRes int res, boolean dark) {
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, res).mutate();
        // SRC_IN keeps the icon's alpha and replaces its colours with the single icon colour.
        drawable.setColorFilter(getIconThemeColor(context, dark), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    @NonNull
    public static Bitmap getThemedBitmap(@NonNull Context context, @DrawableRes int res, boolean dark) {
        Drawable drawable = getThemedDrawable(context, res, dark);
        // Both sides are at least 1 pixel, because a drawable with no intrinsic size reports -1
        // and createBitmap rejects sizes below 1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @ColorInt
    private static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, a reference to a colour resource is followed to its value,
        // and data then holds the colour int. If the attribute does not resolve, data keeps its
        // default of 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
