/*
 * A LinearLayoutManager whose smooth scrolls use its own scroller. The scroller has a fixed speed
 * per inch of screen, and it brings the target into view at whichever edge is nearer instead of
 * always aligning it to the start.
 */
package com.galvivo.ui

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class SmoothScrollLinearLayoutManager(
    private val mContext: Context,
    orientation: Int,
    reverseLayout: Boolean
) :
    LinearLayoutManager(mContext, orientation, reverseLayout) {
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val smoothScroller: LinearSmoothScroller = AnySnappedSmoothScroller(mContext)
        smoothScroller.targetPosition = position
        // The scroll starts from a post to the main looper, so it runs after the current message
        // finishes, not inside the caller's call.
        Handler(Looper.getMainLooper()).post { startSmoothScroll(smoothScroller) }
    }

    private inner class AnySnappedSmoothScroller(
        context: Context?
    ) : LinearSmoothScroller(context) {
        val MILLISECONDS_PER_INCH = 110f

        /**
         * Uses the outer manager's vector, so the direction follows its orientation and
         * reverseLayout.
         */
        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            return this@SmoothScrollLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            // For example, on a 440 dpi screen this is 110 / 440 = 0.25 ms per pixel, so 1000 px
            // takes about 250 ms.
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
        }

        override fun getHorizontalSnapPreference(): Int {
            return SNAP_TO_ANY
        }

        override fun getVerticalSnapPreference(): Int {
            return SNAP_TO_ANY
        }
    }
}
