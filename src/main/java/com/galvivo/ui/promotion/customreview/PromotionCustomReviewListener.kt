package com.galvivo.ui.promotion.customreview

/**
 * Reports what the user did with the custom review popup (PromotionCustomReview.show).
 */
interface PromotionCustomReviewListener {
    /**
     * Called when the popup appears; the other four report the user's choice.
     */
    fun onDialogShow()
    fun onCustom()
    fun onReview()
    fun onNext()
    fun onCancel()
}
