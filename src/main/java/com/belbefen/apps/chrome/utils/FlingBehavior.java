/*
 * Keeps a nested fling's vertical sign in line with the last pre-scroll direction, and for a
 * RecyclerView target decides whether an upward-signed fling counts as consumed. onNestedPreScroll
 * stores each pre-scroll's direction in scrollingDown, and the next onNestedFling reads it, so a
 * fling's outcome depends on the pre-scroll that came before it.
 */
package com.belbefen.apps.chrome.utils;

import android.content.Context;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import android.util.AttributeSet;
import android.view.View;

public final class FlingBehavior extends AppBarLayout.Behavior {
    /**
     * Adapter position of the first child above which a RecyclerView fling counts as consumed;
     * positions 0 to 3 leave it unconsumed.
     */
    private static final int flingThreshold = 3;
    /**
     * Written by every pre-scroll and read by the next fling; false until the first pre-scroll
     * arrives.
     */
    private boolean scrollingDown;

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        return handleNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        handleNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    }

    public FlingBehavior() {
    }
    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean handleNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View target, float velocityX, float velocityY, boolean consumed) {
        boolean flung = consumed;

        // Reverse the fling when it runs against the last scroll direction
        if (velocityY > 0 && !scrollingDown || velocityY < 0 && scrollingDown) {
            // Example: after a pre-scroll with dy 12, a fling with velocityY -800 becomes 800; a
            // zero velocity is never flipped.
            velocityY = velocityY * -1;
        }
        if (target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            final View firstChild = recyclerView.getChildAt(0);
            // Looks at the first child view only, so a first position of 5 yields true and 2
            // yields false; other targets and non-negative velocities keep the caller's consumed
            // flag.
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            // Treat the fling as consumed once the list is past its first few items
            flung = childAdapterPosition > flingThreshold;
        }

        return super.onNestedFling(coordinatorLayout, appBarLayout, target, velocityX, velocityY, flung);
    }

    public void handleNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View target, int dx, int dy, int[] consumed) {
        // The parent consumes the scroll first with the original dy; the direction is stored
        // afterwards, with a dy of 0 counting as not scrolling down.
        super.onNestedPreScroll(coordinatorLayout, appBarLayout, target, dx, dy, consumed);
        scrollingDown = dy > 0;
    }
}
