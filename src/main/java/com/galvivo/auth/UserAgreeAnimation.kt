package com.galvivo.auth

import android.app.Activity
import android.view.ViewGroup

/**
 * Opens and closes the agreement board of UserAgreeDialog: it unfolds from the height of its title
 * board to the full screen, and folds back before the activity finishes with the given result.
 */
internal class UserAgreeAnimation(
    private val activity: Activity,
    private val mainLayout: ViewGroup,
    private val xDP: Float,
    private val yDP: Float,
    private val displayWidth: Int,
    private val displayHeight: Int,
    private val titleHeight: Int
) {
    /**
     * Once closing, open and configurationChanged do nothing, so the folding animation is never
     * cancelled.
     */
    private var isClosing = false

    /**
     * The folded scale: the title board's share of the screen height.
     */
    private val foldedScale: Float
        get() = if (displayHeight > 0) (titleHeight.toFloat() / displayHeight).coerceIn(0f, 1f) else 0f

    fun openAgreementUI() {
        if (isClosing) return
        // Cancelled first, so a running animation cannot override the start values set below.
        mainLayout.animate().cancel()
        // The board scales about the middle of the display height.
        mainLayout.pivotY = displayHeight / 2f
        // For example, a title height of 200 on a 1600-pixel display starts at scale 0.125. A zero
        // display height starts at 0.
        mainLayout.scaleY = foldedScale
        mainLayout.alpha = 0f
        mainLayout.animate().scaleY(1f).alpha(1f).setDuration(DURATION).start()
    }

    /**
     * Runs once; the activity finishes with msg as its result when the board is folded.
     */
    fun closeAgreementUI(msg: Int) {
        if (isClosing) return
        isClosing = true
        mainLayout.animate().cancel()
        // The end action runs only if the animation completes. Setting isClosing above keeps the
        // other calls from cancelling it.
        mainLayout.animate().scaleY(foldedScale).alpha(0f).setDuration(DURATION).withEndAction {
            activity.setResult(msg)
            activity.finish()
        }.start()
    }

    /**
     * A new orientation ends any running animation in its end state.
     */
    fun configurationChanged() {
        if (isClosing) return
        mainLayout.animate().cancel()
        // The pivot uses the view's current height rather than displayHeight, because the
        // orientation has changed.
        mainLayout.pivotY = mainLayout.height / 2f
        mainLayout.scaleY = 1f
        mainLayout.alpha = 1f
    }

    private companion object {
        const val DURATION = 300L
    }
}
