/*
 * Shows a promotion page inside a rounded frame with an animated close button. onCreateView
 * inflates the layout and wires the close button to the listener's onClose. It then sets the
 * corner scaling from the current orientation and loads the URL, and onCreateWebView returns the
 * layout's web view.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.view.View
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.R
import com.galvivo.ui.Resource.getLayoutId
import com.galvivo.ui.Resource.getViewId
import com.galvivo.ui.RoundedCornerView
import com.galvivo.ui.Util.isPortrait
import com.galvivo.ui.view.HiveAnimationButton

/**
 * frame 형태의 WebView Layer만을 보여주는 View
 */
class PromotionViewFrame(activity: Activity, url: String) :
    PromotionView(activity, url) {
    override fun onCreateView(url: String) {
        mRoot = inflate(mActivity, getLayoutId(mActivity, "promotion_view_frame"), this) as PromotionView
        val closeButton = mRoot.findViewById<HiveAnimationButton>(R.id.frame_close_btn)
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                // The listener is not cleared here, so each click calls onClose again.
                buttonClickedListener?.onClose()
            }
        })
        val roundedCornerView = mRoot.findViewById<RoundedCornerView>(R.id.rounded_corner)
        // Orientation is read once at creation: portrait passes 1 and 439, landscape passes 0 and
        // 456, and both pass 8.5.
        if (isPortrait(mActivity)) {
            roundedCornerView.setScaledCornerSize(1, 439f, 8.5f)
        } else {
            roundedCornerView.setScaledCornerSize(0, 456f, 8.5f)
        }
        showWebView(url)
    }

    override fun onCreateWebView(): HiveWebView {
        return findViewById<View>(getViewId(mActivity, "webView")) as HiveWebView
    }
}
