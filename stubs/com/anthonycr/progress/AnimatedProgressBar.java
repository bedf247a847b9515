package com.anthonycr.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small replacement for the AnimatedProgressBar of com.anthonycr.progress (not served): the
 * page-load bar under the browser's toolbar, a bar growing from the left that hides itself when
 * loading is done.
 */
public class AnimatedProgressBar extends View {
    private final Paint paint = new Paint();
    private int progress;

    public AnimatedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF2196F3);
    }

    /** 0 to 100; at 100 the bar goes away until the next load starts. */
    public void setProgress(int progress) {
        // Jumps at once; the library bar animates each change.
        this.progress = Math.max(0, Math.min(100, progress));
        setAlpha(this.progress >= 100 ? 0f : 1f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
