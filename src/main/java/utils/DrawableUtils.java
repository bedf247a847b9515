/*
 * Colour blending and the tab-count badge for the toolbar. mixColor blends two colours one ARGB
 * channel at a time through mix. getRoundedNumberImage draws a stroked rounded frame and centred
 * text onto a new bitmap, which it returns to the caller.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/** Drawing helpers of the browser's toolbar. */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    /** The colour a fraction of the way from start to end, each channel mixed alone. */
    public static int mixColor(float fraction, int startColor, int endColor) {
        return Color.argb(
                mix(fraction, Color.alpha(startColor), Color.alpha(endColor)),
                mix(fraction, Color.red(startColor), Color.red(endColor)),
                mix(fraction, Color.green(startColor), Color.green(endColor)),
                mix(fraction, Color.blue(startColor), Color.blue(endColor)));
    }

    private static int mix(float fraction, int start, int end) {
        // Blends linearly and rounds to the nearest int: fraction 0 gives start and 1 gives end.
        // For example, fraction 0.5 with start 0 and end 255 gives round(127.5) = 128.
        return Math.round(start + (end - start) * fraction);
    }

    /** The tab count drawn in a rounded frame. */
    public static Bitmap getRoundedNumberImage(int number, int width, int height, int color, int thickness) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        // A stroke is centred on its path, so the frame is inset by half the stroke width to keep
        // it inside the bitmap. For example, thickness 4 draws the rect from 2 to width - 2.
        float inset = thickness / 2f;
        canvas.drawRoundRect(new RectF(inset, inset, width - inset, height - inset), thickness * 2, thickness * 2, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(height / 2f);
        // Counts above 99 are shown as one symbol so that the text fits inside the frame.
        String text = number > 99 ? "\u221E" : String.valueOf(number);
        // Subtracting ascent and descent and then halving centres the glyphs vertically. Ascent is
        // negative, so height 40, ascent -15 and descent 4 give a baseline of (40 + 15 - 4) / 2 =
        // 25.5.
        canvas.drawText(text, width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint);
        return image;
    }
}
