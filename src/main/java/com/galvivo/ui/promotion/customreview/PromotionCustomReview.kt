/*
 * Shows a review popup by launching HiveUiActivity with this object as its lifecycle callback,
 * filling the layout from a CustomReview and reporting the user's choice to a
 * PromotionCustomReviewListener. show() stores the listener and passes the current system screen
 * orientation in the launch intent. The activity then drives onCreate, onConfigurationChanged,
 * onBackPressed and onDestroy here. isShowing is set in onCreate and cleared in onDestroy unless
 * the activity is being recreated, so show() won't launch a second popup in that span.
 */
package com.galvivo.ui.promotion.customreview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat
import com.bumptech.glide.Glide
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.ui.Configuration
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveTextView
import kotlin.math.roundToInt

/**
 * 커스텀 리뷰 팝업 클래스
 */
class PromotionCustomReview(private val parentActivity: Activity, private val customReview: CustomReview) :
    OnActivityLifecycle() {
    private val TAG = PromotionCustomReview::class.java.simpleName
    /**
     * True from onCreate until an onDestroy that is not a recreate; show() reads it to skip a
     * duplicate launch, and only this class can change it.
     */
    var isShowing = false
        private set
    private var listener: PromotionCustomReviewListener? = null

    fun show(listener: PromotionCustomReviewListener) {
        Logger.d(TAG, "[PromotionCustomReview] show")
        // The listener is replaced before the isShowing check, so a repeated call while the popup
        // is up sends later callbacks to the new listener without opening another popup.
        this.listener = listener
        if (isShowing) {
            Logger.d(TAG, "[PromotionCustomReview] isShowing")
            return
        }

        val orientation: Int = Configuration.hiveOrientation.getSystemScreenOrientation(parentActivity)

        val intent = Intent()
        intent.putExtra("hive_ui_activity_orientation", orientation)

        HiveUiActivity.launch(parentActivity, intent, this)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate()")
        isShowing = true // DIALOG 팝업

        activity.setContentView(R.layout.hive_promotion_custom_review)

        val titleTextView: HiveTextView? = activity.findViewById(R.id.titleTextView)
        titleTextView?.let {
            it.text = customReview.title
        }

        val bodyTextView: HiveTextView? = activity.findViewById(R.id.bodyTextView)
        bodyTextView?.let {
            it.text = customReview.msg
        }

        val leftButton: HiveTextView? = activity.findViewById(R.id.leftButton)
        leftButton?.let {
            try { // 버튼 텍스트 크기를 현재 크기의 70%까지 자동 축소
                // textSize is in pixels and is turned into a density-independent value before
                // being passed as SP: for example, 42px at 420 dpi (factor 2.625) gives 16, and
                // the minimum is 16 × 0.7 = 11.2, rounded to 11. The text can then shrink from 16
                // to 11 in steps of 1.
                val buttonTextSize = convertPxToDp(activity, it.textSize)
                val minTextSize = (buttonTextSize*0.7).roundToInt()

                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    it,
                    minTextSize,
                    buttonTextSize.roundToInt(),
                    1,
                    TypedValue.COMPLEX_UNIT_SP
                )
            } catch (t: Throwable) {
                // A failure here is only logged; the button keeps its fixed text size and still
                // gets its text and click handling below.
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }
            it.text = customReview.customButtonMsg
            it.setTouchEffect {
                listener?.onCustom()
                activity.finish()
            }
        }

        val rightButton: HiveTextView? = activity.findViewById(R.id.rightButton)
        rightButton?.let {
            try {
                val buttonTextSize = convertPxToDp(activity, it.textSize)
                val minTextSize = (buttonTextSize*0.7).roundToInt()

                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    it,
                    minTextSize,
                    buttonTextSize.roundToInt(),
                    1,
                    TypedValue.COMPLEX_UNIT_SP
                )
            } catch (t: Throwable) {
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }
            it.text = customReview.reviewButtonMsg
            it.setTouchEffect {
                // With a blank URL no browser is opened, but onReview and finish still run.
                if (customReview.reviewButtonUrl.isNotBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(customReview.reviewButtonUrl))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // 외부 브라우저로 연결
                    activity.startActivityCatching(intent) { t ->
                        Logger.w("[PromotionCustomReview] onCreate()\ne: ${t.message}")
                    }
                }
                listener?.onReview()
                activity.finish()
            }
        }

        val imageView: AppCompatImageView? = activity.findViewById(R.id.close_imageView)
        imageView?.let { it ->
            it.setOnClickListener {
                listener?.onCancel()
                activity.finish()
            }
        }

        val imageAlignmentRight = customReview.imageAlignmentRight

        // 태블릿 체크 후 적용되면 태블릿 로직을 우선으로 하고 아니면 기본로직(landscape, portrait)으로
        val isTabletMode  = Util.isTable(activity)
        // On a tablet isLandscapeMode is forced false, yet the isTabletMode checks below still
        // give tablets the landscape image and the right-aligned layout.
        val isLandscapeMode = if(isTabletMode) { false } else Util.isLandscape(activity)

        val bodyImageView: AppCompatImageView? = activity.findViewById(R.id.imageView)
        bodyImageView?.let {
            // Glide loads the image asynchronously, so the popup is shown and onDialogShow is
            // called without waiting for the image.
            val imageUrl = if (isLandscapeMode || isTabletMode) customReview.landImage else customReview.portImage
            if (imageUrl.isNotBlank()) {
                // Using the Glide library for image display
                Glide.with(activity).load(imageUrl).into(it)
            } else {
                Logger.w(TAG, "ImageUrl is Blank.")
            }
        }

        // RTL layout direction reverses the order of the LinearLayout's children so the content
        // sits on the opposite side from normal. The content width is fixed at 320dp on a tablet
        // and 260dp on a landscape phone. Any exception, such as a missing view, is only logged.
        if ((isLandscapeMode || isTabletMode) && imageAlignmentRight) {
            try {
                val linearLayout: LinearLayout = activity.findViewById(R.id.linearLayout)
                linearLayout.layoutDirection = View.LAYOUT_DIRECTION_RTL

                val dpPixel = if(isTabletMode) 320f else 260f
                val contentsLayout: View = activity.findViewById(R.id.contents)
                contentsLayout.layoutParams.width = Util.convertDpToPx(activity, dpPixel).toInt()
            } catch (ex: Exception) {
                Logger.w(TAG, "onCreate() Exception : ${ex.message}")
            }
        }
        listener?.onDialogShow()
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        Logger.d(TAG, "onConfigurationChanged()")
        // Recreating rebuilds the activity so the layout, image and width are chosen again for the
        // new orientation; onDestroy sees this through isRecreate and keeps isShowing true.
        activity.recreate()
    }

    override fun onBackPressed(): Boolean {
        Logger.d(TAG, "onBackPressed()")
        // Back reports onNext rather than onCancel, which the close icon uses.
        listener?.onNext()
        return false
    }

    override fun onDestroy(activity: Activity) {
        Logger.d(TAG, "onDestroy()")
        // An activity that is not a HiveUiActivity is treated as not recreating.
        val isRecreate = if (activity is HiveUiActivity) activity.isRecreate() else false
        if (isRecreate.not()) isShowing = false
        // If the activity goes away without isCalledFinish set and not for a recreate, onNext is
        // sent so the listener still receives a result.
        if (isCalledFinish.not() && isRecreate.not()) {
            Logger.d(TAG, "unexpected onDestroy()")
            listener?.onNext()
        }
    }

    private fun convertPxToDp(context: Context, px: Float): Float {
        // densityDpi is divided by the baseline density of 160, so at 480 dpi the factor is 3 and
        // 48px becomes 16.
        return (px) / (context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())
    }
}
