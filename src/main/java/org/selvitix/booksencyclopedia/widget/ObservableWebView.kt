/*
 * Passes two kinds of events to single listeners set from outside. Every touch is fed to a
 * GestureDetector, which detects horizontal flings, and each onScrollChanged is forwarded as a
 * scroll change. Each setter replaces the earlier listener, and events arriving before a listener
 * is set are dropped. Both overrides call super, so WebView still scrolls and handles touches as
 * usual.
 */
package org.selvitix.booksencyclopedia.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView
import kotlin.math.abs

/** A WebView that reports horizontal flings as swipes ("left" when the finger moves left, "right" when it moves right) and its scrolling. */
class ObservableWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    interface OnSwipeListener {
        fun onSwipe(s: String)
    }

    interface OnScrollChangeListener {
        fun onScrollChange(view: WebView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }

    private var swipeListener: OnSwipeListener? = null
    private var scrollListener: OnScrollChangeListener? = null

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A fling counts only if it moved further across than down, e.g. dx 300 and dy 0 is a
            // swipe while dx 50 and dy 80 is not; a fling without its down event is ignored.
            if (e1 == null || abs(e2.x - e1.x) <= abs(e2.y - e1.y)) return false
            swipeListener?.onSwipe(if (e2.x < e1.x) "left" else "right")
            return true
        }
    })

    fun setOnSwipeListener(listener: OnSwipeListener) {
        swipeListener = listener
    }

    fun setOnScrollChangeListener(listener: OnScrollChangeListener) {
        scrollListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        // The detector's verdict is discarded, so a fling also reaches WebView's own scrolling.
        return super.onTouchEvent(event)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollListener?.onScrollChange(this, l, t, oldl, oldt)
    }
}
