/*
 * Builds an exit popup from a MoreGames response and passes button taps on to a listener. Under
 * the under-13 age gate it offers only Cancel and a main Close button. Otherwise Close becomes a
 * sub button, and the main button opens the response URL and then calls onMoreGames. Any dismissal
 * finishes the hosting activity and clears the showing flag, which show() checks to skip repeat
 * calls. The title, the top margin and the button area are adjusted after create(), using view IDs
 * looked up by name.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.promotion.PromotionPopupDialog
import com.galvivo.ui.view.HiveTextView

class PromotionExitDialog( activity: Activity, responseApiMoregames: MoreGames.MoreGamesResponse, listener: PromotionExitDialogListener?) {

    private val exitDialog: PromotionPopupDialog
    /**
     * Set in show() before the post and cleared only by the dismiss listener, so a second show()
     * does nothing while the dialog is queued or visible.
     */
    private var bShowing = false

    init {
        val builder = PromotionPopupDialog.Builder(activity)

        builder.setTitle(responseApiMoregames.labelMsg)
        builder.setCloseButton(responseApiMoregames.labelCancel) {
            listener?.onCancel()
        }
        if(!ConfigurationImpl.ageGateU13) {
            builder.setSubButton(responseApiMoregames.labelClose) {
                listener?.onExit()
            }
            builder.setMainButton(responseApiMoregames.labelMore) {
                // A blank url skips opening a viewer but still calls onMoreGames.
                // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
                if(responseApiMoregames.url.isNotBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(responseApiMoregames.url))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivityCatching(intent) { it.printStackTrace() }
                }
                listener?.onMoreGames()
            }
        }
        else {
            builder.setMainButton(responseApiMoregames.labelClose) {
                listener?.onExit()
            }
        }
        exitDialog = builder.create()
        exitDialog.setCancelable(true)
        // Back press reports onCancel, as the close button does. Calling cancel() on this class
        // also lands here, and because a cancelled dialog is dismissed, the activity is then
        // finished.
        exitDialog.setOnCancelListener {
            listener?.onCancel()
        }
        exitDialog.setOnDismissListener {
            bShowing = false
            activity.finish()
        }
        exitDialog.setOnShowListener {
            listener?.onDialogShow()
        }

        //title
        val dialogTitle = exitDialog.findViewById<HiveTextView>(Resource.getViewId(activity, "hive_default_popup_dialog_title"))
        // The findViewById results are used without null checks, so the layout must contain all
        // three IDs.
        dialogTitle.maxLines = 3
        dialogTitle.gravity = Gravity.CENTER
        dialogTitle.forceLineBreak = true

        // top margin
        val topMargin = exitDialog.findViewById<View>(Resource.getViewId(activity, "hive_default_popup_top_margin"))
        val topMarginParams = topMargin.layoutParams
        topMarginParams.height = Resource.getDimensionPixelSize(activity, "com_galvivo_sdk_exit_popup_text_margin_top")
        topMargin.layoutParams = topMarginParams

        //button area margin
        val buttonLayout = exitDialog.findViewById<ConstraintLayout>(Resource.getViewId(activity, "popup_button_area_layout"))
        val buttonLayoutParams = buttonLayout.layoutParams as ViewGroup.MarginLayoutParams
        // Only the top margin is set; the left, right and bottom margins become 0.
        buttonLayoutParams.setMargins(0, Resource.getDimensionPixelSize(activity, "com_galvivo_sdk_exit_popup_button_layout_margin_top"), 0, 0)
    }

    /**
     *  Dialog 를 화면에 표시한다. 이미 표시 중이면 아무것도 하지 않는다.
     */
    fun show() {
        if(bShowing) {
            return
        }
        bShowing = true

        Handler(Looper.getMainLooper()).post{
            this.exitDialog.show()
        }
    }

    fun cancel() {
        exitDialog.cancel()
    }

    interface PromotionExitDialogListener {
        fun onDialogShow()
        fun onExit()
        fun onMoreGames()
        fun onCancel()
    }
}
