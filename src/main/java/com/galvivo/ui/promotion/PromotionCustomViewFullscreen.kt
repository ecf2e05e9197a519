/*
 * Builds a fullscreen promotion view: a web view above a bottom bar with previous, next, refresh
 * and close buttons. onCreateView inflates the layout into this view, stores it as mRoot, calls
 * showWebView, then initButtons. onCreateWebView looks up the web view, spinner and loading bar in
 * that layout. initButtons tints the buttons and wires their clicks only when mWebViewInfo has an
 * appearance, then sets their icons and installs a history listener. That listener checks the
 * back-forward list, backUrlIndex and forwardUrlIndex, and enables or disables each button through
 * updateButtons.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.graphics.Color
import android.webkit.WebBackForwardList
import android.widget.ImageView
import android.widget.LinearLayout
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource.getDrawableId
import com.galvivo.ui.Resource.getLayoutId
import com.galvivo.ui.Resource.getViewId
import com.galvivo.ui.effect.setTouchEffect

class PromotionCustomViewFullscreen : PromotionView {
    constructor(activity: Activity, url: String) : super(activity, url) {}

    constructor(
        activity: Activity, webViewInfo: WebViewInfo,
        showAlways: String
    ) : super(activity, webViewInfo, showAlways) {}

    /**
     * Assigned only in onCreateWebView. The click handlers and the history listener both read it,
     * so reading it before that call throws UninitializedPropertyAccessException.
     */
    private lateinit var myWebView: HiveWebView
    /**
     * Bound in initButtons. The history listener reads these fields, so it only works after
     * initButtons has run.
     */
    internal lateinit var btnPrev: ImageView
    internal lateinit var btnNext: ImageView
    internal lateinit var btnRefresh: ImageView
    internal lateinit var btnClose: ImageView

    override fun onCreateView(url: String) {
        val mView = inflate(
            mActivity,
            getLayoutId(
                mActivity,
                "promotion_customview_v2_full"
            ),
            this
        )
        // View.inflate with a non-null root attaches the layout to that root and returns the root,
        // so mRoot ends up referring to this view.
        mRoot = mView as PromotionView
        showWebView(url)
        // initButtons runs after showWebView, so the bar is bound and tinted only once the web
        // view has been set up.
        initButtons()
    }

    override fun onCreateWebView(): HiveWebView {
        myWebView = findViewById(
            getViewId(
                mActivity,
                "promotion_customview_v2_webview"
            )
        )
        // promotion_view_spinner and promotion_customview_loading_progress are set here alongside
        // the web view, from the same inflated layout.
        promotion_view_spinner =
            findViewById(
                getViewId(
                    mActivity,
                    "promotion_view_spinner"
                )
            )
        promotion_customview_loading_progress =
            findViewById(
                getViewId(
                    mActivity,
                    "promotion_customview_v2_loadingbar"
                )
            )
        return myWebView
    }

    private fun initButtons() {
        // The cast throws ClassCastException if the view with this id is not a LinearLayout.
        val navbar = findViewById(
            getViewId(
                mActivity,
                "promotion_customview_v2_bottom"
            )
        ) as LinearLayout
        btnPrev =
            findViewById(getViewId(mActivity, "promotion_customview_v2_btn_prev"))
        btnNext =
            findViewById(getViewId(mActivity, "promotion_customview_v2_btn_next"))
        btnRefresh =
            findViewById(getViewId(mActivity, "promotion_customview_v2_btn_refresh"))
        btnClose =
            findViewById(getViewId(mActivity, "promotion_customview_v2_btn_close"))
        val appearance = mWebViewInfo.appearance
        // With no appearance, the buttons get no tint and no click handlers. They still get icons
        // and the history listener below.
        if (appearance != null) {
            // Color.parseColor needs a string such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException otherwise. For example, "#1A1A1A" parses, but "1A1A1A"
            // throws.
            navbar.setBackgroundColor(Color.parseColor(appearance.navbarColor))

            btnPrev.setColorFilter(Color.parseColor(appearance.frameColor))
            btnNext.setColorFilter(Color.parseColor(appearance.frameColor))
            btnRefresh.setColorFilter(Color.parseColor(appearance.frameColor))
            btnClose.setColorFilter(Color.parseColor(appearance.frameColor))

            btnPrev.setTouchEffect(originalColor = Color.parseColor(appearance.frameColor)) { // go back in Webview History
                // goBackOrForward moves by a relative number of steps, and a negative number goes
                // back. A value of 0 would be no move, so the call is skipped.
                if (backUrlIndex != 0) {
                    myWebView.goBackOrForward(backUrlIndex)
                }
            }

            btnNext.setTouchEffect(originalColor = Color.parseColor(appearance.frameColor)) { // go forward in Webview History
                if (forwardUrlIndex != 0) {
                    myWebView.goBackOrForward(forwardUrlIndex)
                }
            }

            btnRefresh.setTouchEffect(originalColor = Color.parseColor(appearance.frameColor)) { // reload in Webview
                myWebView.reload()
            }

            // The history listener is cleared first, so no later history check updates the buttons
            // once close has been pressed. Only after that is onClose reported.
            btnClose.setTouchEffect(originalColor = Color.parseColor(appearance.frameColor)) {
                if (mWebViewHistoryListener != null) {
                    mWebViewHistoryListener = null
                }
                if (buttonClickedListener != null) {
                    buttonClickedListener!!.onClose()
                }
            }
        }

        // The icons are set whether or not appearance exists, so the bar always shows its four
        // images.
        btnPrev.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(
            getDrawableId(
                mActivity,
                "promotion_customview_btn_refresh_vector"
            )
        )
        btnClose.setImageResource(
            getDrawableId(
                mActivity,
                "promotion_customview_btn_close_vector"
            )
        )

        // This listener is assigned after the buttons are bound and tinted, so the first history
        // check can read them. It is also assigned when appearance is null, and updateButtons
        // then skips the tint.
        mWebViewHistoryListener =
            object : PromotionWebViewHistoryListener {
                override fun checkHistoryAndUpdateButtons() {
                    val myWebViewHistory: WebBackForwardList? =  // get WebView history
                        myWebView.copyBackForwardList()
                    // The !! throws NullPointerException if copyBackForwardList returns null. An
                    // empty list disables previous and next but keeps refresh usable, so a page
                    // that has not loaded can still be reloaded.
                    if (myWebViewHistory!!.size == 0) { // no history available means not loaded completely
                        if (btnPrev != null) {
                            updateButtons(btnPrev, false)
                        }
                        if (btnNext != null) {
                            updateButtons(btnNext, false)
                        }
                        updateButtons(btnRefresh, true)
                    } else { // history is available, so proceed
                        // currentIndex points at the entry now shown. For example, in a list of 3
                        // entries with index 1, the URL of the second entry is checked.
                        val currentPosition: Int = myWebViewHistory!!.currentIndex
                        val currentPath: String? =
                            myWebViewHistory!!.getItemAtIndex(currentPosition)?.url
                        // On the embedded error page all three buttons are disabled, including
                        // refresh. Only close stays usable.
                        if (currentPath != null && currentPath.contains("hive_error_embed.html")) { // if the show ErrorView (hive_error_embed.html) is loaded
                            if (btnPrev != null) {
                                updateButtons(btnPrev, false)
                            }
                            if (btnNext != null) {
                                updateButtons(btnNext, false)
                            }
                            updateButtons(btnRefresh, false)
                        } else { // the showErrorView is not present, so check WebView history
                            // A back index of 0 means there is no step to take back, so previous
                            // is disabled. The same rule below governs next with forwardUrlIndex.
                            if (backUrlIndex == 0) {
                                if (btnPrev != null) {
                                    updateButtons(btnPrev, false)
                                }
                            } else {
                                if (btnPrev != null) {
                                    updateButtons(btnPrev, true)
                                }
                            }
                            if (forwardUrlIndex == 0) {
                                if (btnNext != null) {
                                    updateButtons(btnNext, false)
                                }
                            } else {
                                if (btnNext != null) {
                                    updateButtons(btnNext, true)
                                }
                            }
                            // Refresh is enabled for any page that loaded and is not the error
                            // page.
                            updateButtons(btnRefresh, true)
                        }
                    }
                }
            }
    }

    /**
     * Enables or disables a navbar button and tints it to match. Enabled buttons take frameColor
     * and disabled ones take navbarButtonInactiveColor. When mWebViewInfo has no appearance, only
     * the enabled state is set and no tint is applied.
     */
    private fun updateButtons(view: ImageView, isEnabled: Boolean) {
        view.isEnabled = isEnabled
        // Without an appearance, only isEnabled changes. This matches initButtons, which applies
        // no tint in that case.
        if (mWebViewInfo.appearance == null) {
            return
        }
        if (isEnabled) {
            view.setColorFilter(
                Color.parseColor(
                    mWebViewInfo.appearance!!.frameColor
                )
            )
        } else {
            view.setColorFilter(
                Color.parseColor(
                    mWebViewInfo.appearance!!.navbarButtonInactiveColor
                )
            )
        }
    }
}
