/*
 * Shows a full-screen WebView dialog for in-app payment or the Lebi store, and reports how it
 * closed. The init block builds the WebView and layout for each ACTION_TYPE. show() picks a load
 * mode and then displays the dialog. WebViewCallBack handles page events: it shows a progress
 * dialog, falls back to a locally built payment page on timeout or main-frame errors, and routes
 * custom URL schemes to market selection, WeChat or Alipay payment, or a Lebi blacklist. Each call
 * to IAPDialog.dismiss hands the captured scheme URL to the listener, and the dismiss listener
 * then finishes the host activity.
 */
package com.galvivo.iapv4

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.alipay.sdk.app.PayTask
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.iapv4.lebi.LebiStore
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

/**
 * postString decides the load mode in show(): when it is non-blank, show() posts its UTF-8 bytes
 * to url. listener receives the scheme URL captured by schemeEvent, or null when the dialog closes
 * without one.
 */
class IAPWebViewDialog(val activity: Activity, val actionType: ACTION_TYPE, val url: String, val postString: String, val listener: (scheme: String?) -> Unit) {

    enum class ACTION_TYPE {
        ACTION_PAYMENT,
        ACTION_LEBISTORE
    }

    /**
     * Uses a full-screen translucent theme; as a property initializer it runs before the init
     * block, which sets its content view and dismiss listener.
     */
    internal val iapDialog: IAPDialog = IAPDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    /**
     * Bound to the activity's main looper in init; WebViewCallBack uses it to post and cancel the
     * 10-second fallback.
     */
    internal val mHandler: Handler
    /**
     * Assigned in init through createWebView for both action types, so show() and the callbacks
     * can read it once construction is done.
     */
    internal lateinit var mWebView: HiveWebView
    /**
     * Set only by createBaseView, so it stays null for payment dialogs, and onPageFinished then
     * skips the back-button update.
     */
    internal var mBackButton: ImageView? = null
    internal var mCloseButton: ImageView? = null
    /**
     * Falls back to the literal text when the resource lookup yields null.
     */
    internal val loadingText = Resource.getString("hive_useragree_dialog_loading") ?: "Loading..."
    /**
     * Filled by schemeEvent when the page sends the market selection result, and passed to the
     * listener on dismiss.
     */
    private var scheme: String? = null
    /**
     * Read by onBackPressed once history is exhausted; init sets it false for payment and true for
     * the Lebi store.
     */
    internal var isCancelable: Boolean = true



    /**
     * Call after construction; loading starts before the dialog is displayed. Example: a payment
     * dialog with a blank url loads the local page even if postString is set, because that branch
     * is tested first, while a store dialog with blank url and blank postString falls through to
     * loadUrlCI.
     */
    fun show() {
        if (url.isBlank() && actionType == ACTION_TYPE.ACTION_PAYMENT) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview local loadData")
            val loadHtml = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
            // Below Jelly Bean, loadData reads the data as URL-encoded, so each percent sign is
            // replaced with its HTML entity and the charset is left out of the MIME type. The same
            // expression recurs in the timeout and error fallbacks.
            mWebView.loadData(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) loadHtml else loadHtml.replace("%".toRegex(), "&#37;"), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) "text/html;charset=UTF-8" else "text/html", "UTF-8")
        } else if (postString.isNotBlank()) {
            var postData: ByteArray? = null
            try {
                postData = postString.toByteArray(Charsets.UTF_8)
            } catch (e: UnsupportedEncodingException) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog showWebView error: $e")
            }

            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview postUrl: $url, postData: $postString")
            // postData is null only if encoding failed, and that null is passed on to postUrlCI.
            mWebView.postUrlCI(url, postData)
        } else {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview loadUrl: $url")
            mWebView.loadUrlCI(url)
        }

        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so show() can be called from either.
        activity.runOnUiThread {iapDialog.show()}
    }

    fun dismiss() {
        iapDialog.dismiss()
    }

    /**
     * Builds the WebView used by both layouts: full-size layout params, JavaScript on, built-in
     * zoom, a WebViewCallBack as client, and a chrome client that turns page alerts into native
     * dialogs.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): HiveWebView {
        val webView = HiveWebView(activity)
        webView.requestOptions.supportHiveTheme = false
        webView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        // A scale of 0 leaves the initial zoom to the WebView default.
        webView.setInitialScale(0)
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = WebViewCallBack()
        webView.settings.builtInZoomControls = true
        webView.settings.javaScriptEnabled = true
        // The cache is bypassed only above API 18, so loads on those devices always go to the
        // network.
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true tells the WebView the alert is handled here. The dialog cannot be
            // cancelled, so the page only continues once OK calls confirm().
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(activity)
                        .setTitle("AlertDialog")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                        .setCancelable(false)
                        .create()
                        .show()
                return true
            }
        }
        return webView
    }

    /**
     * Scales each pixel's alpha by the low byte of opacity over 255, because DST_IN keeps the
     * bitmap's colors and multiplies their alpha by the drawn color's alpha. Example: opacity 128
     * brings a fully opaque pixel to about half alpha, and 384 masks to 128 as well. Immutable
     * input is copied first; mutable input is changed in place and returned.
     */
    private fun adjustOpacity(bitmap: Bitmap, opacity: Int): Bitmap {
        var bitmap = bitmap
        if (!bitmap.isMutable) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }

        val canvas = Canvas(bitmap)
        val alphaFactor = opacity and 0xFF
        canvas.drawColor(alphaFactor shl 24, PorterDuff.Mode.DST_IN)
        return bitmap
    }

    /**
     * Turns the bitmap into black and white with raised alpha, editing mutable input in place and
     * copying immutable input. A pixel whose weighted gray level is above 128 becomes white, and
     * any other becomes black; 200 is added to alpha, capped at 255. Example: RGB 200,200,200
     * gives gray 200.18, truncated to 200, so white; alpha 0 becomes 200 and alpha 80 becomes 255.
     */
    private fun convertBlackNWhite(bitmap: Bitmap): Bitmap {
        val bmpMonochrome = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val value = 128
        val threshold = 200
        var pixelColor: Int
        var alpha: Int
        var grayScale: Int
        // Width and height come from the input, which has the same size as the copy.
        val width = bitmap.width

        val height = bitmap.height
        (0 until width).forEach { x ->
            (0 until height).forEach { y ->
                pixelColor = bmpMonochrome.getPixel(x, y)
                alpha = Color.alpha(pixelColor)
                val red = Color.red(pixelColor)
                val green = Color.green(pixelColor)
                val blue = Color.blue(pixelColor)
                grayScale = (red * 0.2999 + green * 0.587 + blue * 0.114).toInt()
                grayScale = if (grayScale > value) 255 else 0

                // Even fully transparent pixels end at alpha 200, so transparent areas become
                // visible black.
                alpha += threshold
                if (alpha > 255) {
                    alpha = 255
                }
                bmpMonochrome.setPixel(x, y, Color.argb(alpha, grayScale, grayScale, grayScale))
            }
        }
        return bmpMonochrome
    }

    /**
     * Used for the Lebi store only: stacks a header row above the WebView, with the back and close
     * buttons sharing the width equally through weight 1. Back steps through WebView history and
     * does nothing without it. Close dismisses the dialog, which reports to the listener and
     * finishes the activity. Both buttons are stored so onPageFinished can toggle the back button.
     */
    private fun createBaseView(context: Context, webView: WebView, backImg: Bitmap, closeImg: Bitmap): View {

        val baseLinearLayout = LinearLayout(context)
        baseLinearLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        baseLinearLayout.orientation = LinearLayout.VERTICAL
        baseLinearLayout.gravity = Gravity.TOP

        val headerLinearLayout = LinearLayout(context)
        headerLinearLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        headerLinearLayout.orientation = LinearLayout.HORIZONTAL
        headerLinearLayout.gravity = Gravity.CENTER

        val backButton = ImageView(context)
        backButton.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        backButton.setImageBitmap(backImg)
        backButton.setTouchEffect {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }
        mBackButton = backButton

        val closeButton = ImageView(context)
        closeButton.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        closeButton.setImageBitmap(closeImg)
        closeButton.setTouchEffect {
            iapDialog.dismiss()
        }
        mCloseButton = closeButton


        headerLinearLayout.addView(backButton)
        headerLinearLayout.addView(closeButton)

        baseLinearLayout.addView(headerLinearLayout)
        baseLinearLayout.addView(webView)

        return baseLinearLayout
    }

    /**
     * Dialog subclass that reads the outer instance's WebView, cancel flag and scheme.
     */
    inner class IAPDialog(context: Context, themeResId: Int): Dialog(context, themeResId) {

        /**
         * Inside the page, back navigates history first. Once there is no history, a cancelable
         * dialog is closed by super; a payment dialog stays open.
         */
        override fun onBackPressed() {
            if (mWebView.canGoBack()) {
                mWebView.goBack()
            } else {
                if (isCancelable) {
                    super.onBackPressed()
                }
            }
        }

        /**
         * The listener gets the current scheme before the window closes; super.dismiss then fires
         * the dismiss listener set in init, which finishes the activity.
         */
        override fun dismiss() {
            activity.runOnUiThread { listener.invoke(scheme) }
            super.dismiss()
        }

        override fun onWindowFocusChanged(hasFocus: Boolean) {
            super.onWindowFocusChanged(hasFocus)
            // Re-applies the Util listener to the decor view each time the window gains focus; a
            // missing window passes null on.
            if (hasFocus) Util.setOnSystemUiVisibilityChangeListener(this.window?.decorView)
        }
    }

    /**
     * One client serves every page load of this dialog. Its timeout flag is set on page start and
     * cleared on page finish, and the fallback runnable reads it on the main looper.
     */
    inner class WebViewCallBack: HiveWebViewClient() {
        /**
         * A single progress dialog reused for every page: shown on start and dismissed on finish.
         */
        val webProgressDialog: ProgressDialog
        var webViewTimeoutFlag: Boolean = false
        /**
         * Runs 10 seconds after a page start. It loads the local payment page only when the page
         * has not finished and the dialog is a payment dialog, so a store dialog never falls back.
         */
        private val showPaymentLocalWebView = Runnable {
            if (webViewTimeoutFlag && actionType == ACTION_TYPE.ACTION_PAYMENT) {
                val loadHtml = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
                mWebView.loadData(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) loadHtml else loadHtml.replace("%".toRegex(), "&#37;"), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) "text/html;charset=UTF-8" else "text/html", "UTF-8")
            }
        }

        init {
            webProgressDialog = ProgressDialog(activity)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onPageStarted url : $url")
            // The flag is cleared in onPageFinished; if 10 seconds pass without that, payment
            // dialogs swap in the local page. Each page start cancels the previous page's check
            // before posting its own.
            webViewTimeoutFlag = true
            mHandler.removeCallbacks(showPaymentLocalWebView)
            mHandler.postDelayed(showPaymentLocalWebView, 10000)

            webProgressDialog.setMessage(loadingText)
            // Cancelable, so back closes only the spinner and leaves the web dialog open.
            webProgressDialog.setCancelable(true)
            activity.runOnUiThread {webProgressDialog.show()}

            super.onPageStarted(view, url, favicon)
        }

        /**
         * Older error callback: for payment, each reported error replaces the page with the local
         * payment page; store dialogs get the default handling.
         */
        @Suppress("OverridingDeprecatedMember")
        @Deprecated("")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            LoggerImpl.w("[HiveIAP] IAPWebViewDialog (Deprecated) onReceivedError errorCode: $errorCode, $description, failingUrl: $failingUrl")
            if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
                val loadHtml = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
                view.loadData(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) loadHtml else loadHtml.replace("%".toRegex(), "&#37;"), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) "text/html;charset=UTF-8" else "text/html", "UTF-8")
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures trigger the fallback; failed images, scripts and subframes
            // go to the default handling, and the page stays.
            if (request.isForMainFrame) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog onReceivedError errorCode: ${error.errorCode}, ${error.description}, failingUrl: ${request.url}")
                if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
                    val loadHtml = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
                    view.loadData(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) loadHtml else loadHtml.replace("%".toRegex(), "&#37;"), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) "text/html;charset=UTF-8" else "text/html", "UTF-8")
                } else {
                    super.onReceivedError(view, request, error)
                }
            } else {
                super.onReceivedError(view, request, error)
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // HTTP error statuses are only logged here; they never swap in the local page.
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Checks run in order and the first match wins: market selection result, WeChat purchase
         * request, blacklist prefix, then Alipay interception. Returning true consumes the URL.
         * False lets normal handling continue, and false is also returned after an exception,
         * which is only logged.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent url : ${scheme.toString()}")
            try {
                if ("c2s" == scheme.scheme && "marketSelectResult" == scheme.host) {
                    // Stores the whole URL so dismiss can hand it to the listener; the dialog
                    // closes right after.
                    this@IAPWebViewDialog.scheme = scheme.url
                    iapDialog.dismiss()
                    return true
                }
                if ("gcp" == scheme.scheme && "purchaseRequest" == scheme.host) {
                    // The URL is consumed at once, and the purchase result arrives later through
                    // this listener.
                    LebiOnWXPay.purchaseLebiOnWechat(activity, Uri.parse(scheme.url), object : LebiOnWXPay.OnWXPayListener {

                        override fun onPurchaseSuccess(data: JSONObject?) {
                            sendResults(data)
                        }

                        override fun onPurchaseFail(data: JSONObject?) {
                            sendResults(data)
                        }

                        override fun onPurchaseCancel(data: JSONObject?) {
                            sendResults(data)
                        }

                        // Success, failure and cancel all post the same form to the WeChat
                        // callback page. If appId, orderId or isSvc is missing, getString throws
                        // and nothing is posted, while a missing errCode becomes empty. Example:
                        // appId a, orderId 7, isSvc Y and no errCode give
                        // wid=a&orderid=7&isSvc=Y&errCode=.
                        fun sendResults(data: JSONObject?) {
                            try {
                                if(data == null)
                                    throw JSONException("json data is null")
                                val json = "wid=" + data.getString("appId") + "&orderid=" + data.getString("orderId") +
                                        "&isSvc=" + data.getString("isSvc") + "&errCode=" + data.optString("errCode")

                                val targetURL = Uri.parse(UrlManager.LebiWeb.charge)
                                // Only the scheme and host of the charge URL are kept; its path
                                // and query give way to the callback path.
                                val url = "${targetURL.scheme}://${targetURL.host}/cn/cash/wechatpay/callBack.jsp"
                                try {
                                    view.postUrl(url, json.toByteArray())
                                } catch (e: UnsupportedEncodingException) {
                                    e.printStackTrace()
                                }

                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    })
                    return true
                }
                // A URL that starts with any of these prefixes is consumed without loading; a null
                // list skips the check.
                val mLebiBlackListUrl = LebiStore.lebiBlackListUrl
                if (mLebiBlackListUrl != null) {
                    val length = mLebiBlackListUrl.size
                    for (i in 0 until length) {
                        if (scheme.url.startsWith(mLebiBlackListUrl[i])) {
                            //무시할주소
                            return true
                        }
                    }
                }

                //check alipay. alipay library exist?
                if (findClassForName("com.alipay.sdk.app.PayTask")) {
                    // Reached only when the class probe succeeds. payInterceptorWithUrl returns
                    // whether Alipay took over the URL, and that value becomes the result of
                    // schemeEvent.
                    val result = PayTask(activity).payInterceptorWithUrl(scheme.url, true) {
                        val returnUrl = it.returnUrl
                        LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent isIntercepted return url : ${returnUrl}, resultCode : ${it.resultCode}")
                        LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent isIntercepted override url : ${scheme.url}")

                        //alipay sdk callback, return webpage load
                        if (!returnUrl.isNullOrEmpty()) {
                            // A non-empty return URL is loaded back into the WebView on the UI
                            // thread; an empty one leaves the page as it is.
                            activity.runOnUiThread {view.loadUrl(returnUrl)}
                        }
                    }
                    LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent isIntercepted: $result")
                    return result
                }
            } catch (ex: java.lang.Exception) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog url scheme error: $ex")
            }

            return false
        }

        /**
         * Clearing the flag turns a pending fallback runnable into a no-op, although it stays
         * queued. When history exists, the back button is enabled and its tint cleared; otherwise
         * it is disabled with a dark gray tint. Payment dialogs have no back button and skip this
         * step.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog WebViewCallBack onPageFinished url: $url")
            webViewTimeoutFlag = false

            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }

            if (mWebView.canGoBack()) {
                if (mBackButton != null) {
                    mBackButton?.isEnabled = true
                    mBackButton?.drawable?.clearColorFilter()
                }
            } else {
                if (mBackButton != null) {
                    mBackButton?.isEnabled = false
                    mBackButton?.drawable?.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        /**
         * Returns true when the class loads, and false when Class.forName throws an Exception such
         * as ClassNotFoundException.
         */
        private fun findClassForName(name: String):Boolean {
            return try {
                Class.forName(name)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Runs after the property initializers above, so iapDialog already exists here. Payment
     * dialogs put the bare WebView in the dialog and cannot be closed by back. Lebi store dialogs
     * get the header layout, with a framework rewind icon and a black-and-white close icon.
     */
    init {
        mHandler = Handler(activity.mainLooper)

        when (actionType) {
            ACTION_TYPE.ACTION_PAYMENT -> {
                isCancelable = false
                mWebView = createWebView()
                iapDialog.setContentView(mWebView)
            }
            ACTION_TYPE.ACTION_LEBISTORE -> {
                isCancelable = true
                mWebView = createWebView()

                val baseBitmap = BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_media_rew)
                val cancelBitmap = BitmapFactory.decodeResource(activity.resources,
                        android.R.drawable.ic_menu_close_clear_cancel)
                val closeBlackWhiteBitamp = convertBlackNWhite(cancelBitmap)

                iapDialog.setContentView(createBaseView(activity, mWebView, baseBitmap, closeBlackWhiteBitamp))
            }
            else -> iapDialog.dismiss()
        }

        // A dismissal ends the host activity after IAPDialog.dismiss has passed the scheme to the
        // listener through runOnUiThread.
        iapDialog.setOnDismissListener { activity.finish() }
    }
}
