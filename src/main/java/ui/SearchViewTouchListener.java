package ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;

/**
 * Lets a sideways swipe over the search box switch tabs: the swipe drags the given view along, and
 * touches that are no swipe go to the box's own listener.
 */
public class SearchViewTouchListener implements View.OnTouchListener {
    private final View.OnTouchListener delegate;
    private final View swipeView;
    private final SwipeCallback callback;
    private float startX;
    private boolean swiping;

    /** Told of a swipe's start and end. */
    public interface SwipeCallback {
        void onSwipeStarted();

        boolean canSwipe();

        void onSwipeFinished(boolean swiped, boolean isRightSwipe);
    }

    public SearchViewTouchListener(@NonNull View.OnTouchListener delegate, @NonNull View swipeView,
                                   @NonNull SwipeCallback callback) {
        this.delegate = delegate;
        this.swipeView = swipeView;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Movement within the touch slop is still a tap or a press and goes to the delegate.
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // Raw screen coordinates, so moving the dragged view doesn't shift dx.
        float dx = event.getRawX() - startX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A swipe starts once per gesture, past the slop and only when the callback
                // allows. From then on, every event of the gesture is used here.
                if (!swiping && Math.abs(dx) > slop && callback.canSwipe()) {
                    swiping = true;
                    callback.onSwipeStarted();
                }
                if (swiping) {
                    swipeView.setTranslationX(dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // The view snaps back before the callback. A cancel never counts, and dx > 0
                    // means a right swipe. On a 300 px view, 120 px counts and 90 px doesn't.
                    swipeView.setTranslationX(0);
                    // A swipe over a third of the view's width counts.
                    callback.onSwipeFinished(event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(dx) > swipeView.getWidth() / 3f, dx > 0);
                    return true;
                }
                break;
            default:
                break;
        }
        // Touches that are no swipe reach the search box's own listener unchanged.
        return delegate.onTouch(view, event);
    }
}
