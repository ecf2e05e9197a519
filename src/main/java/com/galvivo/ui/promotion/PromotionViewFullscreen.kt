package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.ColorStateList
import android.widget.ImageView
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource.getLayoutId
import com.galvivo.ui.Resource.getViewId
import com.galvivo.ui.effect.setTouchEffect

/**
 * Promotion shown over the whole usable display with a single close button.
 */
@SuppressLint("ViewConstructor")
class PromotionViewFullscreen : PromotionView {
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways)
    constructor(activity: Activity, url: String, useCutout: Boolean) : super(activity, url, useCutout)

    /**
     * The layout is inflated first because onCreateWebView and drawCloseButton find their views in
     * it.
     */
    override fun onCreateView(url: String) {
        mRoot = inflate(mActivity, getLayoutId(mActivity, "promotion_view_full"), this) as PromotionView
        showWebView(url)
        drawCloseButton()
    }

    override fun onCreateWebView(): HiveWebView {
        promotion_view_spinner = findViewById(getViewId(mActivity, "promotion_view_spinner"))
        promotion_view_full_loadingbar = findViewById(getViewId(mActivity, "promotion_view_full_loadingbar"))
        // Sets the loading bar's progress color and its background track color.
        promotion_view_full_loadingbar?.progressTintList = ColorStateList.valueOf(0xFF0085DF.toInt())
        promotion_view_full_loadingbar?.progressBackgroundTintList = ColorStateList.valueOf(0xFFDCDCDC.toInt())
        return findViewById(getViewId(mActivity, "promotion_view_full_webview"))
    }

    private fun drawCloseButton() {
        val closeButton: ImageView = findViewById(getViewId(mActivity, "iv_promotion_view_full_close_button"))
        // Offerwall pages keep the button in from the corner.
        if (mWebViewInfo.typeWebView == "offerwall") {
            // Top and right padding are one eighth of the button width, e.g. 48 px wide gives 6
            // px.
            val padding = closeButton.layoutParams.width / 8
            closeButton.setPadding(0, padding, padding, 0)
        }
        // With no buttonClickedListener a tap does nothing.
        closeButton.setTouchEffect { buttonClickedListener?.onClose() }
    }
}
