/*
 * Wraps a PromotionPopupDialog as a review prompt built from a Review. The close, sub and main
 * buttons report onCancel, onNext and onReview. The main button first opens the review URL. Any
 * dismissal finishes the host activity, and show ignores repeated calls while the dialog is up.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.promotion.model.Review

class PromotionReviewDialog(activity: Activity, review: Review, listener: PromotionReviewDialogListener?) {

    private val reviewDialog: PromotionPopupDialog
    private var bShowing = false

    init {
        val builder = PromotionPopupDialog.Builder(activity)
        builder.setTitle(review.title)
        builder.setMessage(review.msg)
        builder.setCloseButton(review.no) {
            listener?.onCancel()
        }
        builder.setSubButton(review.next) {
            listener?.onNext()
        }
        builder.setMainButton(review.ok) {
            // A blank URL skips opening a page, but onReview is still reported.
            if (review.url.isNotBlank()) {
                val intent = Intent("android.intent.action.VIEW", Uri.parse(review.url))
                // The new-task flag is added so the view intent can be started from this context.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivityCatching(activity, intent) {
                    Logger.w("[PromotionReviewDialog] init\ne: ${it.message}")
                }
            }
            listener?.onReview()
        }
        builder.setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.PROMOTION_REVIEW)
        // These listeners are set after create, so they replace any cancel or dismiss listener
        // attached from the params.
        reviewDialog = builder.create().apply {
            this.setCancelable(true)
            // A back press or outside touch counts as "next", the same as the sub button.
            this.setOnCancelListener {
                listener?.onNext()
            }
            // Every dismissal, whether from a button or a cancel, clears the flag and ends the
            // activity.
            this.setOnDismissListener {
                bShowing = false
                activity.finish()
            }
            this.setOnShowListener {
                listener?.onDialogShow()
            }
        }
    }

    fun show() {
        if (bShowing) {
            return
        }

        // The flag is set before posting, so a second call made before the posted show runs
        // returns early.
        bShowing = true
        Handler(Looper.getMainLooper()).post {
            reviewDialog.show()
        }
    }

    fun cancel() {
        // Cancelling fires onNext and then the dismiss listener, which finishes the activity.
        reviewDialog.cancel()
    }

    interface PromotionReviewDialogListener {
        fun onCancel()
        fun onNext()
        fun onReview()
        fun onDialogShow()
    }
}
