/*
 * Sizes a dialog's content view to the visible part of the window, so the view shrinks when the
 * soft keyboard opens and grows back when it closes. start() sizes the view once and then repeats
 * the same check on every global layout pass. stop() removes the listener and restores the full
 * root height.
 */
package com.galvivo.ui

import android.app.Dialog
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

class DialogResizer(val dialog: Dialog) {
    /**
     * The dialog's content must already be set, because the content frame has no child before
     * that.
     */
    private val mChildOfContent: View = dialog.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
    private var visibleHeightPrevious = 0
    var observer: ViewTreeObserver = mChildOfContent.getViewTreeObserver()
    val listener: ViewTreeObserver.OnGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { resizeChildOfContent() }

    fun start() {
        resizeChildOfContent()
        // A ViewTreeObserver that is no longer alive throws on add or remove, so a fresh one is
        // fetched first.
        if (!observer.isAlive()) {
            observer = mChildOfContent.getViewTreeObserver()
        }
        observer.addOnGlobalLayoutListener(listener)
    }

    fun stop() {
        if (!observer.isAlive()) {
            observer = mChildOfContent.getViewTreeObserver()
        }
        observer.removeOnGlobalLayoutListener(listener)
        val height = mChildOfContent.getRootView().getHeight()
        mChildOfContent.getLayoutParams().height = height
        mChildOfContent.requestLayout()
        // Because the full height is recorded here, the first resize after a restart compares
        // against it.
        visibleHeightPrevious = height
    }

    private fun resizeChildOfContent() {
        val r = Rect()
        mChildOfContent.getWindowVisibleDisplayFrame(r)
        val visibleHeightNow = r.height()
        if (visibleHeightNow != visibleHeightPrevious) {
            val rootViewHeight = mChildOfContent.getRootView().getHeight()
            // A root height of zero means the view has not been laid out yet; the previous height
            // stays unchanged, so the next pass tries again.
            if (rootViewHeight == 0) {
                return
            }
            // Example: a root of 2000 and a visible height of 1200 give 800, which is above 500,
            // so the height becomes 1200; a visible height of 1900 gives 100, so the height
            // becomes 1900.
            val keyboardHeight = rootViewHeight - visibleHeightNow
            if (keyboardHeight > rootViewHeight / 4) {
                // keyboard probably just became visible
                mChildOfContent.getLayoutParams().height = rootViewHeight - keyboardHeight
            } else {
                // keyboard probably just became hidden
                mChildOfContent.getLayoutParams().height = visibleHeightNow
            }
            mChildOfContent.requestLayout()
            visibleHeightPrevious = visibleHeightNow
        }
    }
}
