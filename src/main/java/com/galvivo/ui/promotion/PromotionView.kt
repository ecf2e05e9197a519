/*
 * Hosts a promotion page in a WebView inside a FrameLayout, and leaves the layout and the
 * WebView's creation to subclasses through onCreateView and onCreateWebView. showWebView builds
 * and configures the WebView and stores the URL, and show then issues a single GET or POST load,
 * guarded by isRequest. The client callbacks toggle the progress bars, record start and finish
 * times, cancel the load timeout, and swap a failed main-frame load for a bundled error page.
 * Retry calls from page script come back through the JavaScript bridge into reload. The back and
 * forward index helpers skip that error page in history, and WebViewInfo turns the server's JSON
 * for a view into typed fields.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebBackForwardList
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.annotation.MainThread
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ViewConstructor")
abstract class PromotionView : FrameLayout {
    /**
     * True while a load reports progress from 1 to 99, false once it reaches 100; a progress of 0
     * leaves it unchanged.
     */
    internal var isLoading: Boolean = false
    /**
     * Set by show after it starts a load, and by reload when it navigates back. While true, show
     * returns without loading again.
     */
    internal var isRequest: Boolean = false
    internal var mUrl: String? = null
    var mPostdata: String? = null
    /**
     * Must be assigned before reload or onAttachedToWindow run, because both read it and a
     * lateinit read before assignment throws.
     */
    internal lateinit var mRoot: PromotionView
    protected var buttonClickedListener: ButtonClickedListener? = null
    protected var promotion_customview_loading_progress: ProgressBar? = null
    protected var promotion_view_full_loadingbar: ProgressBar? = null
    protected var promotion_view_spinner: ProgressBar? = null
    /**
     * System.nanoTime() captured in onPageStarted and used as the base for elapsed-time logging.
     */
    internal var startTime: Long = 0
    /**
     * Zero means no finish has been recorded for the current attempt; updateTimeout only arms the
     * timer while it is zero.
     */
    internal var finishTime: Long = 0
    internal var targetTimeout: Long = 0

    internal var lastUpdateTime: Long = 0
    /**
     * Bound to the main looper so that timeout runnables and retries posted from the JavaScript
     * bridge run on the UI thread.
     */
    internal var myHandler: Handler = Handler(Looper.getMainLooper())
    internal abstract fun onCreateView(url: String)

    // 웹뷰 (HiveWebView 사용)
    protected lateinit var mWebView: HiveWebView

    // 웹뷰 백/포워드 리스너
    protected var mWebViewHistoryListener: PromotionWebViewHistoryListener? = null
    /**
     * Reused by reCreate to carry WebView history across the view rebuild.
     */
    private val webBundle = Bundle()
    internal abstract fun onCreateWebView(): HiveWebView

    /**
     * mWebView is lateinit, so this throws if called before showWebView has assigned it, despite
     * the nullable return type.
     */
    fun getWebView(): HiveWebView? {
        return mWebView
    }

    /**
     * Lets callers test the lateinit schemeEventFunc before reading it; schemeEvent uses this to
     * choose between it and the default handling.
     */
    fun isSchemeEventFuncInitialized() = :: schemeEventFunc.isInitialized

    lateinit var schemeEventFunc: (Scheme) -> Boolean

    interface PromotionWebViewHistoryListener {
        fun checkHistoryAndUpdateButtons()
    }

    /**
     * A null listener is ignored and any earlier listener stays in place.
     */
    fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
        if (listener != null) {
            buttonClickedListener = listener
        }
    }

    interface ButtonClickedListener {
        fun onClose()
        fun onForce(type: String, pid: Int)
    }

    protected val backUrlIndex: Int
        /**
         * 현재 웹뷰의 백버튼 히스토리 여부 체크
         * return : 히스토리 인덱스값 (없다면 0)
         */
        protected get() {
            // Walks backward from the entry before the current one and counts each consecutive
            // error-page entry. For history [A, error, current] it steps past the error entry and
            // yields -2, which jumps straight to A.
            val mWebBackForwardList: WebBackForwardList = mWebView.copyBackForwardList() ?: return 0
            var currentIndex: Int = mWebBackForwardList!!.currentIndex - 1
            var result = -1
            if (0 <= currentIndex) {
                while (true) {
                    val url: String = mWebBackForwardList.getItemAtIndex(currentIndex--).url
                    if (!url.contains("hive_error_embed.html")) {
                        break
                    }
                    result--
                    if (currentIndex < 0) {
                        break
                    }
                }
            }
            // If every earlier entry is an error page, or there is no earlier entry, the offset
            // cannot be honoured and 0 is returned.
            if (mWebView.canGoBackOrForward(result)) {
                return result
            }
            return 0
        }

    protected val forwardUrlIndex: Int
        /**
         * 현재 웹뷰의 포워드버튼 히스토리 여부 체크
         * return : 히스토리 인덱스값 (없다면 0)
         */
        protected get() {
            // Mirrors backUrlIndex in the forward direction. For [current, error, B] it yields +2,
            // and it returns 0 when no later entry outside the error page exists.
            val mWebBackForwardList: WebBackForwardList = mWebView.copyBackForwardList() ?: return 0
            val currentIndex: Int = mWebBackForwardList!!.currentIndex
            val size: Int = mWebBackForwardList.getSize()
            var currentIndex1: Int = currentIndex + 1
            var result = 1
            if (currentIndex1 < size) {
                while (true) {
                    val url: String = mWebBackForwardList.getItemAtIndex(currentIndex1++).url
                    if (!url.contains("hive_error_embed.html")) {
                        break
                    }
                    result++
                    if (currentIndex1 >= size) {
                        break
                    }
                }
            }
            if (mWebView.canGoBackOrForward(result)) {
                return result
            }
            return 0
        }

    /**
     * Fires when a load has not finished within targetTimeout. It logs when the measured elapsed
     * time is below the target, then always shows the error page.
     */
    internal var timeoutEvent: Runnable

    internal var mActivity: Activity
    internal var mWebViewInfo: WebViewInfo

    private var useCutout = true

    /**
     * Kotlin runs the property initializers, including both web clients, before this body, so they
     * already exist when onCreateView is called here.
     */
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity) {
        timeoutEvent = Runnable {
            val deltaTime: Long = System.nanoTime() - startTime
            if (deltaTime < targetTimeout) {
                Logger.d(TAG, "TimeoutEvent in = $deltaTime/ $targetTimeout")
            }
            showErrorPage()
        }

        mActivity = activity
        mWebViewInfo = webViewInfo

        onCreateView(mWebViewInfo.url)
    }

    /**
     * With only a URL, WebViewInfo is built from an empty JSON object, so all of its fields keep
     * their defaults.
     */
    constructor(activity: Activity, url: String) : super(activity) {
        timeoutEvent = Runnable {
            val deltaTime: Long = System.nanoTime() - startTime
            if (deltaTime < targetTimeout) {
                Logger.d(TAG, "TimeoutEvent in = $deltaTime/ $targetTimeout")
            }
            showErrorPage()
        }

        mActivity = activity
        mWebViewInfo = WebViewInfo(JSONObject())

        onCreateView(url)
    }

    /**
     * useCutout is assigned only after the delegated constructor has already run onCreateView; it
     * is read only later, in onAttachedToWindow.
     */
    constructor(activity: Activity, url: String, useCutout: Boolean) : this(activity, url) {
        this.useCutout = useCutout
    }

    // 웹뷰 클라이언트 (HiveWebViewClient 사용)
    private val mWebViewClient: HiveWebViewClient = object: HiveWebViewClient() {
        // Applies the transparency flag from the scheme first, then uses the assigned
        // schemeEventFunc's answer if there is one, else the base client's handling.
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            // 스킴처리
            webViewBackgroundTransparency(scheme)

            return if (isSchemeEventFuncInitialized()) {
                schemeEventFunc(scheme)
            } else {
                super.schemeEvent(view, scheme)
            }
        }

        @TargetApi(24)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // 리다이렉션 경로 기록
            if(request.requestHeaders != null) {
                Logger.d(TAG, "request.getRequestHeaders() : ${request.requestHeaders}")
            }
            Logger.d(TAG, "request.getUrl() : ${request.url}")
            Logger.d(TAG, "request.getMethod() : ${request.method}")
            Logger.d(TAG, "request : $request")
            val url: String = request.url.toString()
            // Routes the request-based callback into the String overload, so both callback forms
            // share one decision.
            return shouldOverrideUrlLoading(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Logger.d(TAG, "onPageStarted : loading url is $url")

            promotion_view_spinner?.apply {
                bringToFront()
                visibility = VISIBLE
            }


            promotion_view_full_loadingbar?.apply {
                bringToFront()
                visibility = VISIBLE
            }

            // Recorded after the loading bars are shown; onPageFinished measures elapsed time
            // against this value.
            startTime = System.nanoTime()
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            finishTime = System.nanoTime()
            val deltaTime = finishTime - startTime
            Logger.d(TAG, "onPageFinished : loaded url is $url recordTime : $deltaTime")
            // The page finished, so the pending timeout must not replace it with the error page.
            removeTimeout()
            promotion_view_spinner?.visibility = GONE
            promotion_view_full_loadingbar?.visibility = GONE

            // Lets the host refresh its back and forward buttons now that the history includes
            // this page.
            mWebViewHistoryListener?.checkHistoryAndUpdateButtons()
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
            Logger.d(TAG, "onLoadResource : loaded url is $url")
        }

        @Deprecated("")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            Logger.w(TAG, "onReceivedError : code($errorCode):$description\n fail url is $failingUrl")
            // This legacy callback treats any reported error as fatal and shows the error page.
            super.onReceivedError(view, errorCode, description, failingUrl)
            removeTimeout()
            showErrorPage()
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            Logger.w(TAG, "onReceivedError : error(${error?.errorCode}): ${error?.description}\n fail url is ${request?.url}")
            // Errors for subresources such as images or scripts are only logged; only a main-frame
            // failure replaces the page.
            if (request?.isForMainFrame != true) return
            removeTimeout()
            showErrorPage()
        }
    }

    // 웹크롬 클라
    private val mWebChromeClient: WebChromeClient = object: WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            Logger.d("LoadingProgress = $newProgress")
            if (newProgress == 100) {
                isLoading = false
            } else if (newProgress > 0) {
                isLoading = true
            }
            promotion_view_spinner?.progress = newProgress
            promotion_view_full_loadingbar?.progress = newProgress
            promotion_customview_loading_progress?.let {
                it.progress = newProgress
                // The custom progress bar hides at 100 and shows again for any lower value,
                // including 0.
                if (newProgress >= 100) {
                    it.visibility = INVISIBLE
                } else {
                    it.visibility = VISIBLE
                }
            }
            lastUpdateTime = System.nanoTime()
        }
    }

    /**
     * Saves the history into webBundle, clears the children, rebuilds through onCreateView using
     * mUrl or an empty string, and then restores the history into the new WebView.
     */
    open fun reCreate() {
        //Restore the mWebView.
        getWebView()?.saveState(webBundle)
        removeAllViewsInLayout()
        onCreateView(mUrl ?: "")
        getWebView()?.restoreState(webBundle)

        // restoreState failed.
        if (getWebView()?.copyBackForwardList()?.size == 0) {
            // restoreState 가 실패하게 되면 웹페이지를 다시 로드해주어야 한다.
            reload()
        }
    }

    @MainThread
    protected fun reload() {
        // For these three view types, stepping back one history entry is tried first. Other types
        // always reload the stored URL through show.
        if (mRoot is PromotionCustomViewBanner
            || mRoot is PromotionCustomViewFullscreen
            || mRoot is PromotionViewFullscreen
        ) {
            // 웹뷰인 경우에는 먼저 이전 페이지로 이동해서 다시 로딩하는걸 시도한다.
            if (mWebView.canGoBack()) {
                mWebView.goBackOrForward(-1)

                // Marks a load as in flight so that a later show call does not start a second one.
                // finishTime is reset so that updateTimeout re-arms the timer with the previous
                // targetTimeout.
                isRequest = true
                // 백버튼으로 로딩을 시도한 경우 타임아웃 타이머를 다시 건다.
                finishTime = 0
                updateTimeout(targetTimeout)
            } else {
                // Url 을 통으로 다시 로드해야 하는 경우.
                isRequest = false
                show()
            }
        } else {
            // Url 을 통으로 다시 로드해야 하는 경우.
            isRequest = false
            finishTime = 0
            show()
        }
    }

    @JvmOverloads
    open fun showWebView(url: String){
        // Setup only: this creates and configures the WebView and stores the URL. The actual load
        // happens in show.
        mWebView = onCreateWebView()
        // The transparency flag is read from the initial URL's query, so the page can request a
        // clear background before it loads.
        webViewBackgroundTransparency(Scheme(Uri.parse(url)))
        mWebView.setWebViewClient(mWebViewClient)
        mWebView.setWebChromeClient(mWebChromeClient)

        // 웹뷰 세팅
        mWebView.getSettings().setJavaScriptEnabled(true)
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8")
        // Serves cached content when it is available, even if stale, and uses the network
        // otherwise.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
        // Fixes text zoom at 100 percent, so the system font-size setting does not rescale the
        // page.
        mWebView.getSettings().setTextZoom(100)
        // Exposes retry to page script as window.Android. Bridge methods run off the UI thread, so
        // each one posts reload to the main-looper handler.
        mWebView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun retry() {
                Log.d("JS", "retry no params")
                // Run on UI thread to reload WebView or update UI
                myHandler.post(Runnable {
                    // Retry logic - reload the WebView
                    reload()
                })
            }

            @JavascriptInterface
            fun retry(json: String) {
                Log.d("JS", "retry with params: $json")
                myHandler.post(Runnable {
                    reload()
                })
            }
        }, "Android")

        mUrl = url
    }

    @MainThread
    open fun show() {
        // Only one load is started per request cycle; reload and the error-page paths clear or set
        // isRequest to control this.
        if (isRequest) return
        // Start loadUrl
        mUrl?.let {
            if (mPostdata == null) {
                mWebView.loadUrl(it)
            } else {
                // When mPostdata is set, the URL is loaded as a POST with that string encoded as
                // UTF-8 bytes as the body.
                mWebView.postUrl(
                    it,
                    mPostdata.orEmpty().toByteArray(Charsets.UTF_8))
            }
        }

        // Set even when mUrl is null and nothing was loaded, so later show calls stay blocked
        // until reload clears the flag.
        isRequest = true
    }

    internal fun webViewBackgroundTransparency(scheme: Scheme) {
        // Only the exact value "true" makes the background transparent. Other values, or a missing
        // parameter, leave the background as it is, and it is never set back to opaque here.
        scheme.parameter["hive_transparent"]?.let {
            if(it.equals("true")) {
                mWebView.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * Always cancels any pending timeout first, so at most one timeout is queued. A non-positive
     * timeout, or a load already marked finished, leaves none queued.
     */
    private fun updateTimeout(timeout: Long) {
        targetTimeout = timeout
        myHandler.removeCallbacks(timeoutEvent)
        if (targetTimeout > 0 && finishTime == 0L) {
            myHandler.postDelayed(timeoutEvent, targetTimeout)
        }
    }

    internal fun removeTimeout() {
        myHandler.removeCallbacks(timeoutEvent)
    }

    @MainThread
    fun showErrorPage() {
        // Stops the failing load so that its late callbacks do not override the error page, which
        // receives the game language as its lang query parameter.
        mWebView.stopLoading()
        val language = Configuration.getGameLanguage()
        mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=" + language)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // When cutouts are not wanted, the root is padded now and again on every later insets
        // dispatch.
        if (!useCutout) {
            setDisplayCutoutNever(mRoot)
            setOnDisplayCutoutNever(mRoot)
        }
    }

    private fun setDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The black background fills the padded strips left around the cutout.
            rootView.setBackgroundColor(Color.BLACK)
            try {
                // If rootWindowInsets is null, dereferencing it throws; the exception is caught
                // and logged, and no padding is applied.
                rootView.rootWindowInsets.displayCutout?.let { displayCutout ->
                    rootView.setPadding(displayCutout.safeInsetLeft, displayCutout.safeInsetTop, displayCutout.safeInsetRight, displayCutout.safeInsetBottom)
                }
            } catch (e: Exception) {
                Logger.w("[$TAG] setDisplayCutoutNever()\ne: ${e.message}")
            }
        }
    }

    private fun setOnDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Returns the insets unchanged, so they are not consumed, and replaces any listener
            // previously set on the view.
            rootView.setOnApplyWindowInsetsListener { view, insets ->
                setDisplayCutoutNever(view)
                insets
            }
        }
    }

    /**
     * Every top-level field is read with opt methods, so missing keys give "" or 0. The nested
     * objects stay null unless their key holds a JSON object.
     */
    class WebViewInfo(private val jsonObj: JSONObject) {
        var url: String = ""
        var typeWebView: String = ""
        var contentKey: String = ""
        var pid: Int = 0
        var state: Int = 0
        var style: String = ""
        var badge: Badge? = null
        var appearance: ViewAppearance? = null
        var bannerDetail: BannerDetail? = null
        var webBanner: WebBanner? = null

        init {
            url = jsonObj.optString("url")
            typeWebView = jsonObj.optString("type_webview")
            contentKey = jsonObj.optString("content_key")
            pid = jsonObj.optInt("pid")
            state = jsonObj.optInt("state")
            style = jsonObj.optString("style")

            jsonObj.optJSONObject("badge")?.let {
                badge = Badge(it)
            }

            jsonObj.optJSONObject("appearance")?.let {
                appearance = ViewAppearance(it)
            }

            jsonObj.optJSONObject("banner_detail")?.let {
                bannerDetail = BannerDetail(it)
            }

            jsonObj.optJSONObject("web_banner")?.let {
                webBanner = WebBanner(it)
            }
        }

        /**
         * Uses strict getters. The first missing key throws, and every field from that point keeps
         * its default; for example, a missing startdate leaves both startDate and expire at -1
         * while typeBadge is kept.
         */
        class Badge(private val jsonObj: JSONObject) {
            var typeBadge: String = ""
            var startDate: Int = -1
            var expire: Int = -1
            init {
                try {
                    typeBadge = jsonObj.getString("type_badge")
                    startDate = jsonObj.getInt("startdate")
                    expire = jsonObj.getInt("expire_second")
                } catch (e: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] Badge Exception: $e")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        class ViewAppearance(private val jsonObj: JSONObject) {
            var type: String = ""
            var frameColor: String = "#ff9030"
            var navbarColor: String = "#ba9d81"
            var navbarButtonInactiveColor: String = "#f9f9f9"
            init {
                try {
                    // type is required. If it is missing, the exception skips the colour reads,
                    // but the colours keep the same defaults that the optString fallbacks would
                    // give.
                    type = jsonObj.getString("type")
                    frameColor = jsonObj.optString("frame_color", "#ff9030")
                    navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
                    navbarButtonInactiveColor = jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
                } catch (e: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] ViewAppearance Exception: $e")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        class BannerDetail(private val jsonObj: JSONObject) {
            var rawdata: String? = ""
            var bucketNumber: Int = 0
            var eventPeriod: EventPeriod? = null
            var imageUrl: String? = null
            var interworkUrl: String? = null
            var portImageUrl: String? = null
            var landImageUrl: String? = null
            var bannerLink: String? = null
            var typeLink: String? = null

            init {
                // Keeps the compact JSON text even when the parsing below fails.
                rawdata = jsonObj.toString()
                try {
                    bucketNumber = jsonObj.optInt("bucket_number")
                    // optString returns "" for a missing key, so these URLs become empty strings
                    // rather than null.
                    imageUrl = jsonObj.optString("image")
                    interworkUrl = jsonObj.optString("interwork_url")
                    portImageUrl = jsonObj.optString("port_image")
                    landImageUrl = jsonObj.optString("land_image")
                    // link and type_link are required. If link is missing, typeLink and
                    // eventPeriod are left null.
                    bannerLink = jsonObj.getString("link")
                    typeLink =  jsonObj.getString("type_link")
                    jsonObj.optJSONObject("event_period")?.let {
                        eventPeriod = EventPeriod(it)
                    }
                } catch (e: JSONException) {
                    Logger.w("[$TAG] BannerDetail.init()\ne: ${e.message}")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }

            class EventPeriod(jsonObj: JSONObject) {
                var visiable: String = "n"
                var periodText: String? = null
                var message: String? = null
                var time: String? = null

                init {
                    try {
                        visiable = jsonObj.optString("visiable", "n")
                        // text, message and time are read only when visiable is exactly "y".
                        // Otherwise they stay null, and text is also null when its key is absent.
                        if ("y" == visiable) {
                            periodText = jsonObj.optString("text", null)
                            message = jsonObj.optString("message")
                            time = jsonObj.optString("time")
                        }
                    } catch (e: JSONException) {
                        Logger.w("[$TAG] EventPeriod.init()\ne: ${e.message}")
                    }
                }
            }
        }

        class WebBanner(private val jsonObj: JSONObject) {
            var use: Int = 0

            init {
                // A missing or non-numeric use gives 0.
                use = jsonObj.optInt("use")
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        /**
         * Pretty-prints the source JSON with an indent of four spaces, as the nested classes also
         * do.
         */
        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    companion object {
        val TAG = PromotionView::class.java.simpleName
    }
}
