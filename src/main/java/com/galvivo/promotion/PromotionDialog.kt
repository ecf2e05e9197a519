/*
 * Shows promotion web views one at a time in a translucent full-screen dialog, taking them in
 * order from a list of WebViewInfo entries. createPromotionView removes entries from the front of
 * the list and builds the first usable view. It skips entries that were turned off today, unless
 * isForced allows them, and entries with an unknown type. show and closeView then attach that view
 * to the main FrameLayout. When the list runs out or an entry is invalid, the listener's
 * needDialogClosed ends the dialog, and closedOnInvalidData stops that from being reported twice.
 * The per-day off state is kept in Property under keys built from the web view type and pid.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.PromotionCustomViewBanner
import com.galvivo.ui.promotion.PromotionCustomViewFullscreen
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewBanner
import com.galvivo.ui.promotion.PromotionViewFrame
import com.galvivo.ui.promotion.PromotionViewFullscreen
import com.galvivo.ui.promotion.PromotionViewImageBanner
import java.util.Calendar
import java.util.LinkedList

class PromotionDialog private constructor(
    val activity: Activity,
    val webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
    val listener: PromotionDialogListener
)
    : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
{
    companion object {
        val TAG = PromotionDialog::class.java.simpleName

        // 배너/전면성 웹뷰를 해당 pid 에 대해 오늘 날짜로 off 기록한다.
        fun memorizeOffAutoParams(typeWebView: String, pid: Int) {
            // The day string joins year, zero-based month and day with no separators, and is only
            // ever compared for equality with the value getOffAutoParams reads back.
            var today = "" + Calendar.getInstance().get(Calendar.YEAR)+
                    Calendar.getInstance().get(Calendar.MONTH) + Calendar.getInstance().get(Calendar.DATE)
            var mPid = pid
            // Every news entry shares one key regardless of its pid, so turning off one news view
            // turns off all of them for the day.
            if (typeWebView == "news") {
                mPid = 0
            }

            // Only these three types are stored; any other type still logs and rewrites the
            // properties, but records nothing.
            when (typeWebView) {
                "spot", "banner", "news" -> Property.INSTANCE.setValue("offauto" + typeWebView + mPid, today)
            }
            LoggerImpl.i(TAG, "memorizeOffAutoParams. typeWebView : $typeWebView, pid : $mPid, today : $today")
            Property.INSTANCE.writeProperties()
        }

        // 일시적으로 off 를 시켜줬다면 그 날이 처음인지 아닌지 체크한다.
        fun getOffAutoParams(typeWebView: String, pid: Int): String {
            // An empty result can never equal the day string in createPromotionView, so a missing
            // or empty stored value means the entry is shown.
            var result = ""
            var mPid = pid
            if (typeWebView == "news") {
                mPid = 0
            }

            when (typeWebView) {
                "spot", "banner", "news" -> {
                    Property.INSTANCE.getValue("offauto" + typeWebView + mPid)?.let {
                        // Empty, null시 코드 진행 안해야 함
                        if (it.isNotEmpty()) result = it
                    }
                }
            }

            return result
        }
    }

    private var timeout: Long = 0
    /**
     * Set when createPromotionView has already sent a failure result to the listener; show and
     * closeView check it so needDialogClosed is not called again with a default result.
     */
    private var closedOnInvalidData = false
    var mMainLayout: FrameLayout
    var queuePromotionView: LinkedList<PromotionView>? = null
    /**
     * Passed to every view and to generatePostDataFunc as "on" or "off". When true, entries turned
     * off today are still shown, except spot entries.
     */
    var isForced = false
    /**
     * Both callbacks are optional: they are copied into each new view only when isInitialized
     * reports they were set, so they must be set before show.
     */
    lateinit var schemeEventFunc: (Scheme) -> Boolean
    lateinit var generatePostDataFunc: (PromotionView.WebViewInfo, String) -> String
    var promotionViewImageBannerListener: PromotionViewImageBanner.PromotionViewImageBannerListener? = null

    init {
        queuePromotionView = LinkedList()
        setCancelable(false)
        setContentView(Resource.getLayoutId(context, "promotion_dialog"))
        // The cast throws if the layout's root view is not a FrameLayout.
        var mainLayout = findViewById<View>(Resource.getViewId(activity, "promotion_dialog")) as FrameLayout
        mMainLayout = mainLayout
        window?.decorView?.let {
            Util.setOnSystemUiVisibilityChangeListener(it)
        }
        timeout = 10 * 1000
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus)
            // Re-applied on regaining focus, since the window's system UI state can change while
            // the dialog is in the background.
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
    }

    /**
     * Back first walks the topmost view's web history; only when it cannot go back is that view
     * removed. Once no views remain, closeView loads the next entry or closes the dialog.
     */
    override fun onBackPressed() {
        if (mMainLayout.childCount > 0) {
            var lastChild = mMainLayout.getChildAt(mMainLayout.childCount - 1)

            lastChild?.let {
                // Assumes every child of the main layout is a PromotionView; any other child would
                // make this cast throw.
                var webView = (lastChild as PromotionView).getWebView()

                webView?.let {
                    if (webView.canGoBack()) {
                        LoggerImpl.d(TAG, "webview can go back")
                        webView.goBack()
                    } else {
                        LoggerImpl.d(TAG, "webview can not go back")
                        mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                    }
                } ?: run {
                    mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                }
            }

            if (mMainLayout.childCount == 0) {
                closeView()
            }
        }
        // Because init calls setCancelable(false), this call does not cancel the dialog; closing
        // happens only through closeView and the listener.
        super.onBackPressed()
    }

    /**
     * Not a framework override, so the owner must call it on rotation; each attached view rebuilds
     * itself through reCreate.
     */
    fun onConfigurationChanged() {
        LoggerImpl.i(TAG, "Call onConfigurationChanged()")
        var childCount = mMainLayout.childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                (mMainLayout.getChildAt(i) as PromotionView).reCreate()
            }
        }
    }

    override fun show() {
        LoggerImpl.i(TAG, "Call show()")
        val promotionView = createPromotionView()

        // 더 이상 보여질 전면 웹뷰 없으면 강제 종료 처리
        if (promotionView == null) {
            // A null view either follows an invalid entry, whose failure the listener already
            // received, or means no entry was left to show, which is reported as a default result.
            if (!closedOnInvalidData) listener.needDialogClosed(ResultAPI())
            return
        }

        // An image banner adds itself to the layout, and the layout is hidden, before the usual
        // addView below.
        if (promotionView is PromotionViewImageBanner) {
            mMainLayout.let {
                promotionView.addViewSelf(it)
            }
            mMainLayout.visibility = View.INVISIBLE
        }

        promotionView.show()
        mMainLayout.addView(promotionView)

        if (mMainLayout.childCount == 0) {
            listener.needDialogClosed(ResultAPI())
            return
        }

        // The dialog window itself is shown only after a view has been attached.
        super.show()
        listener.onDialogShow()
    }

    private fun createPromotionView(): PromotionView? {
        LoggerImpl.i(TAG, "Call createPromotionView()")
        val callMethodName = LoggerImpl.getCallMethodName(2)

        val today = "" + Calendar.getInstance().get(Calendar.YEAR)+
                Calendar.getInstance().get(Calendar.MONTH) + Calendar.getInstance().get(Calendar.DATE)
        var promotionView: PromotionView? = null
        // Reset on every call so that only a failure from this pass suppresses the later close
        // report.
        closedOnInvalidData = false

        // Entries are removed before they are checked, so skipped and invalid entries are gone for
        // good and each entry is tried at most once.
        while (!webViewInfoList.isEmpty() && promotionView == null) {
            val webViewInfo = webViewInfoList[0]
            webViewInfoList.removeAt(0)

            val appearanceType = if (webViewInfo.appearance?.type != null) webViewInfo.appearance?.type else null

            // An entry needs a URL plus either a style or an appearance type. A bad entry does not
            // just get skipped: it ends the whole sequence with a failure result.
            if (webViewInfo.url.isBlank() || (webViewInfo.style.isBlank() && (appearanceType == null || appearanceType.isBlank()))) {
                val message = "[Mercury::show] responseInit error : ${webViewInfo}"
                LoggerImpl.w(TAG, message)
                val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionInvalidResponseData, webViewInfo.toString())
                LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())
                listener.needDialogClosed(result)
                closedOnInvalidData = true
                return null
            }

            // Example: a banner entry turned off today is skipped when isForced is false and shown
            // when it is true; a spot entry turned off today is skipped in both cases.
            if (today == getOffAutoParams(webViewInfo.typeWebView, webViewInfo.pid)) {
                LoggerImpl.i(TAG, "getOffAutoParams says you have already seen this webview.")
                if (!isForced || (webViewInfo.typeWebView == "spot")) {
                    continue
                }
            }

            // Appearance takes priority over style. An unknown appearance type skips the entry,
            // and an unknown style leaves promotionView null, so the loop moves on either way.
            if (webViewInfo.appearance != null) {
                when (appearanceType) {
                    "classic" -> {
                        promotionView = PromotionViewFullscreen(activity, webViewInfo, if (isForced) "on" else "off")
                    }
                    "fullscreen" -> {
                        promotionView = PromotionCustomViewFullscreen(activity, webViewInfo, if (isForced) "on" else "off")
                    }
                    "frame" -> {
                        promotionView = PromotionCustomViewBanner(activity, webViewInfo, if (isForced) "on" else "off")
                    }
                    else -> continue
                }
            } else {
                when (webViewInfo.style) {
                    "banner" -> {
                        // A web banner is used when webBanner.use is 1 or there is no
                        // bannerDetail; otherwise an image banner is built and given the image
                        // banner listener.
                        val webBannerUse = if (webViewInfo.webBanner?.use == 1) true else false
                        val bannerDetailExist = if (webViewInfo.bannerDetail != null) true else false
                        promotionView = if (webBannerUse || !bannerDetailExist) {
                            PromotionViewBanner(activity, webViewInfo, if (isForced) "on" else "off")
                        } else {
                            val view = PromotionViewImageBanner(activity, webViewInfo, if (isForced) "on" else "off")
                            view.setOnPromotionViewImageBannerListener(promotionViewImageBannerListener)
                            view
                        }
                    }
                    "frame" -> {
                        // A frame view gets only the URL, with no forced flag.
                        promotionView = PromotionViewFrame(activity, webViewInfo.url)
                    }
                    "fullscreen" -> {
                        promotionView = PromotionViewFullscreen(activity, webViewInfo, if (isForced) "on" else "off")
                    }
                }
            }

            // onForce records the entry as off for today; onClose clears the layout and advances
            // to the next entry in the list.
            if (promotionView != null) {
                if (this::schemeEventFunc.isInitialized) promotionView.schemeEventFunc = schemeEventFunc
                if (this::generatePostDataFunc.isInitialized) promotionView.mPostdata = generatePostDataFunc(webViewInfo, if (isForced) "on" else "off")
                promotionView.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
                    override fun onForce(type: String, pid: Int) {
                        memorizeOffAutoParams(type, pid)
                    }

                    override fun onClose() {
                        this@PromotionDialog.closeView()
                    }
                })
            }
        }

        return promotionView
    }

    /**
     * Both dismiss methods close the window directly, without calling the listener.
     */
    fun dismissMercury() {
        super.dismiss()
    }

    fun dismissOfferwall() {
        super.dismiss()
    }

    fun closeView(scheme: String?) {
        mMainLayout.removeAllViews()

        // Any scheme is passed to the listener only when no further view is available and it is
        // non-empty.
        val promotionView = createPromotionView()
        promotionView?.let {
            it.show()
            mMainLayout.addView(it)
        } ?: run {
            // Returns without reporting when createPromotionView already sent a failure result.
            if (closedOnInvalidData) return@run
            if (scheme.isNullOrEmpty()) {
                listener.needDialogClosed(ResultAPI())
            } else {
                listener.needDialogClosed(ResultAPI(), scheme)
            }
        }

    }

    fun closeView() {
        closeView("")
    }

    /**
     * Clears the views on screen and reports a close, but leaves any remaining entries in
     * webViewInfoList.
     */
    fun closeViewAll() {
        mMainLayout.removeAllViews()
        listener.needDialogClosed(ResultAPI())
    }

    /**
     * Replaces everything on screen with a fullscreen view for the given URL rather than a list
     * entry; its onForce records nothing, and closing it advances to the next list entry.
     */
    fun showNewFullScreenView(url: String) {
        mMainLayout.removeAllViews()
        var promotionViewFullscreen = PromotionViewFullscreen(activity, url, false)
        promotionViewFullscreen.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
            override fun onForce(type: String, pid: Int) {

            }

            override fun onClose() {
                this@PromotionDialog.closeView()
            }
        })
        if (this::schemeEventFunc.isInitialized) promotionViewFullscreen.schemeEventFunc = schemeEventFunc
        promotionViewFullscreen.show()
        mMainLayout.addView(promotionViewFullscreen)
    }

    fun onPlaybackStart(resultAPI: ResultAPI) {
        listener.onPlaybackStart(resultAPI)
    }

    fun onPlaybackFinish(resultAPI: ResultAPI) {
        listener.onPlaybackFinish(resultAPI)
    }

    interface PromotionDialogListener {
        fun onDialogShow()
        fun needDialogClosed(result: ResultAPI)
        fun needDialogClosed(result: ResultAPI, scheme: String)
        fun onPlaybackStart(result: ResultAPI)
        fun onPlaybackFinish(result: ResultAPI)
    }

    /**
     * The dialog is created right away; each setter changes that same instance, and build returns
     * it.
     */
    class Builder(activity: Activity, webViewInfoList: ArrayList<PromotionView.WebViewInfo>, listener: PromotionDialogListener) {
        var promotionDialog: PromotionDialog = PromotionDialog(activity, webViewInfoList, listener)

        fun setForced(isForced: Boolean) : Builder {
            promotionDialog.isForced = isForced
            return this
        }

        fun setSchemeEventFunc(f: (Scheme) -> Boolean) : Builder {
            promotionDialog.schemeEventFunc = f
            return this
        }

        fun setGeneratePostDataFunc(f: (PromotionView.WebViewInfo, String) -> String): Builder {
            promotionDialog.generatePostDataFunc = f
            return this
        }

        fun setImageBannerListener(listener: PromotionViewImageBanner.PromotionViewImageBannerListener): Builder {
            promotionDialog.promotionViewImageBannerListener = listener
            return this
        }

        fun build(): PromotionDialog = promotionDialog
    }
}
