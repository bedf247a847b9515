/*
 * A WebView that acts as a nested-scrolling child, passing each nested-scroll call to one
 * NestedScrollingChildHelper. For each touch it works on a copy of the event, shifted by how far
 * the view has moved in the window during the gesture. On each move it offers the drag to the
 * parent before the WebView scrolls, then reports what is left. Separately, it passes each new
 * scroll top to an optional listener and caches views looked up by id.
 */
package com.veltavo.webbrowser.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.MotionEventCompat
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

class NestedWebView @JvmOverloads constructor(
    context: Context?, attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context!!, attrs, defStyleAttr), NestedScrollingChild {

    /**
     * The parent fills this during each dispatch with how far this view moved in the window; it is
     * reused by the pre-scroll and scroll calls of one move.
     */
    private val windowOffset = IntArray(2)
    /**
     * Index 1 receives the vertical pixels the parent consumed in the pre-scroll step.
     */
    private val consumedOffset = IntArray(2)
    private val childHelper = NestedScrollingChildHelper(this)
    private var firstTouch = true
    private var lastTouchY = 0
    /**
     * Total window shift during the current gesture, reset on ACTION_DOWN and added to every event
     * so coordinates stay steady while the view itself moves.
     */
    private var scrollOffsetY = 0

    private var currentScrollY = 0
    private var viewCache = mutableMapOf<Int, View>()
    private var scrollListener: ScrollListener? = null
    init {
        // The helper's dispatch calls do nothing until nested scrolling is enabled, so it is
        // turned on at construction.
        setNestedScrollingEnabled(true)
    }

    override fun hasNestedScrollingParent(): Boolean {
        return childHelper.hasNestedScrollingParent()
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return childHelper.isNestedScrollingEnabled
    }

    public override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Stored before notifying, so getCurrentScrollY returns the same value the listener
        // receives.
        currentScrollY = t
        notifyScrollListener(t)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The offsets below are applied to this copy, leaving the caller's event unchanged; the
        // copy is recycled before returning.
        val event = MotionEvent.obtain(ev)
        val action = MotionEventCompat.getActionMasked(event)

        if (action == MotionEvent.ACTION_DOWN) {
            scrollOffsetY = 0
        }

        // Read before the offset is applied, so lastTouchY follows the unshifted finger position.
        val y = event.y.toInt()
        event.offsetLocation(0f, scrollOffsetY.toFloat())

        var result = false

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                result = super.onTouchEvent(event)
                // The very first touch starts a few pixels higher than reported
                if (firstTouch) {
                    lastTouchY = y - 5
                    firstTouch = false
                } else {
                    lastTouchY = y
                }
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
            }

            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up: for lastTouchY 100 and y 80, deltaY is 20.
                var deltaY = lastTouchY - y

                if (dispatchNestedPreScroll(0, deltaY, consumedOffset, windowOffset)) {
                    // If the parent consumes 12 of 20, the WebView is left 8, and lastTouchY
                    // absorbs the window shift so it is not counted again on the next move.
                    deltaY -= consumedOffset[1]
                    lastTouchY = y - windowOffset[1]
                    event.offsetLocation(0f, -windowOffset[1].toFloat())
                    scrollOffsetY += windowOffset[1]
                }

                result = super.onTouchEvent(event)

                // The remaining deltaY goes to the parent as unconsumed; if the parent moves this
                // view, the event and lastTouchY are shifted to match.
                if (dispatchNestedScroll(0, windowOffset[1], 0, deltaY, windowOffset)) {
                    event.offsetLocation(0f, windowOffset[1].toFloat())
                    scrollOffsetY += windowOffset[1]
                    lastTouchY -= windowOffset[1]
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                result = super.onTouchEvent(event)
                // Ends the nested scroll on both up and cancel.
                stopNestedScroll()
            }

            else -> {
                result = super.onTouchEvent(event)
            }
        }

        event.recycle()
        return result
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }

    override fun startNestedScroll(axes: Int): Boolean {
        return childHelper.startNestedScroll(axes)
    }

    override fun stopNestedScroll() {
        childHelper.stopNestedScroll()
    }

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?
    ): Boolean {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
    }

    interface ScrollListener {
        fun onScroll(scrollY: Int)
    }

    fun setScrollListener(listener: ScrollListener?) {
        scrollListener = listener
    }

    fun getCurrentScrollY(): Int = currentScrollY

    fun notifyScrollListener(scrollY: Int) {
        scrollListener?.onScroll(scrollY)
    }

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?): Boolean {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)
    }

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY)
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Only non-null results are cached, so an id that is not found is searched for again on the
     * next call.
     */
    fun getCachedView(id: Int): View? {
        var view: View? = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    fun onParentAttached(parent: ViewGroup?) {}

    fun onScrollPosition(scrollY: Int) {}
}
