/*
 * Shows a full-screen dialog that loads a web page by POST under a native top bar, and hands a
 * selection back to a listener when the dialog closes. Each constructor builds the whole dialog at
 * once: it inflates the views, sizes the top bar to the screen, wires the close-control touch
 * animation and starts the page load. show only posts the display to the main thread. The inner
 * web client watches scheme events, stores a value in select on a match and dismisses. The dismiss
 * listener then passes select, which may be null, to onWebViewFinish.
 */
package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.effect.ColorAnimation

import java.io.UnsupportedEncodingException

import kotlin.math.floor
import kotlin.math.roundToInt

internal class LoginCenterSelectDialog {
    private lateinit var webViewDialog : Dialog

    private lateinit var closeButtonText : TextView
    private lateinit var closeButton     : ImageView
    private lateinit var topLayout	: RelativeLayout

    private lateinit var closeButtonTextAnimation: ColorAnimation
    private lateinit var closeButtonAnimation: ColorAnimation


    /**
     * Set only by the web client's scheme handler. It stays null when the dialog closes by the
     * close control or a back press, and that null is what the listener receives.
     */
    private var select: String? = null
    /**
     * Only the six-argument constructor sets scheme and host. With the other constructor both stay
     * null, so the first branch of schemeEvent matches only when the incoming scheme and host are
     * null too, because TextUtils.equals treats two nulls as equal.
     */
    private var scheme              : String? = null
    private var host                : String? = null

    private var authLoginCenterSelectDialogListener : AuthLoginCenterSelectDialogListener? = null
    val activity : Activity

    /**
     * activity and the listener must be assigned before onCreateWebViewDialog runs, since it reads
     * both.
     */
    constructor(activity: Activity, url: String, postData: String, onPostWebViewListener: AuthLoginCenterSelectDialogListener?) {
        LoggerImpl.dL(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.dR(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url")
        this.activity = activity
        authLoginCenterSelectDialogListener = onPostWebViewListener
        this.webViewDialog = onCreateWebViewDialog(url, postData)
    }

    constructor(activity: Activity, url: String, postData: String, scheme: String, host : String, onPostWebViewListener: AuthLoginCenterSelectDialogListener?) {
        LoggerImpl.dL(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.dR(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url")
        this.activity = activity
        this.scheme = scheme
        this.host = host
        authLoginCenterSelectDialogListener = onPostWebViewListener
        this.webViewDialog = onCreateWebViewDialog(url, postData)
    }

    fun show() {
        LoggerImpl.i(Auth.TAG, "[AuthLoginCenterSelectDialog] show")
        // Posting to the main looper lets show be called from any thread. The dialog appears on a
        // later loop pass, not before show returns.
        Handler(Looper.getMainLooper()).post {
            webViewDialog.show()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
	private fun onCreateWebViewDialog(strURL: String, postData: String): Dialog {
        val webviewDialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        // Runs on every dismissal path (close control, scheme match or back press), so the
        // listener hears about each of them.
        webviewDialog.setOnDismissListener {
            authLoginCenterSelectDialogListener?.onWebViewFinish(select)
        }
        webviewDialog.setContentView(Resource.getLayoutId(activity, "social_dialog"))

        topLayout = webviewDialog.findViewById(Resource.getViewId(activity, "social_DialogTopBar")) as RelativeLayout

        val webView = webviewDialog.findViewById(Resource.getViewId(activity, "social_HiveWebview")) as HiveWebView
        val spinner = webviewDialog.findViewById(Resource.getViewId(activity, "social_HiveSpinner")) as ProgressBar

        closeButton 	= webviewDialog.findViewById(Resource.getViewId(activity, "social_BackToGameArrow")) as ImageView
        closeButtonText = webviewDialog.findViewById(Resource.getViewId(activity, "social_BackToGame")) as TextView

        // Has to run after topLayout, closeButton and closeButtonText are looked up, because it
        // rewrites their layout params.
        updateNativeTopBar()

        spinner.visibility = View.GONE

        val colorTo = Color.argb(117,255,255,255)
        val colorFrom = Color.argb(117,0,0,0)
        // Animates the text color from white to a translucent white over 150 ms. Touches on the
        // text go to onCloseButtonTouch with a 150 ms close delay.
        closeButtonTextAnimation = ColorAnimation(closeButtonText, Color.WHITE, colorTo, 150).apply {
            closeButtonText.setOnTouchListener { v, event ->
                onCloseButtonTouch(event, 150)
            }
        }

        closeButtonAnimation = ColorAnimation(closeButton, Color.TRANSPARENT, colorFrom, 150).apply {
            closeButton.setOnTouchListener { view, event ->
                // Shift the touch into the text's coordinates so both views share one hit area
                event.setLocation(event.x + (closeButton.left - closeButtonText.left), event.y)
                onCloseButtonTouch(event, 150)
            }
        }

        createWebView(webView, strURL, postData)
        return webviewDialog
    }

    /**
     * The hit area runs from the text's left/top to the arrow's right/bottom in parent
     * coordinates. ACTION_DOWN highlights both views, MOVE highlights or reverts depending on
     * whether the point is inside, and UP either closes or reverts. Any other action returns false
     * and is not consumed.
     */
    private fun onCloseButtonTouch(event: MotionEvent, delay: Long): Boolean {
        val area = Rect(
            closeButtonText.left, closeButtonText.top,
            closeButton.right, closeButton.bottom)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }
            MotionEvent.ACTION_UP -> {
                // Event coordinates are relative to the text view, so adding the area's origin
                // maps them into parent space. Example: with text at left 500 and top 20, a touch
                // at (30, 10) is tested as (530, 30).
                if (area.contains(area.left + event.x.toInt(), area.top + event.y.toInt())) {
                    // The dismiss is delayed by delay ms, 150 from both callers, rather than run
                    // at once.
                    Handler(Looper.getMainLooper()).postDelayed({
                        dismiss()
                    }, delay)
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (area.contains(area.left + event.x.toInt(), area.top + event.y.toInt())) {
                    closeButtonTextAnimation.startChangeAnimation()
                    closeButtonAnimation.startChangeAnimation()
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }
            else -> return false
        }
        return true
    }

    // Scales a base top bar size by the screen width in dp; returns px, or the scaled value itself for text
    private fun setTopBarSize(size: Int, isText: Boolean): Int {
        // Example: a portrait screen 1080 px wide at density 3 is 360 dp wide. Base 68 becomes 68
        // / 1.7777778 = 38.25, which is floored to 38 dp and converted to 114 px.
        val metrics: DisplayMetrics = activity.resources.displayMetrics
        var calcTemp: Float = size.toFloat()
        val dimension: Float

        // isInMultiWindowMode exists only from API 24, so the SDK check must come first.
        // getDisplaySize is used in multi-window mode and getRealDisplaySize otherwise.
        val displaySize = when {
            Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode -> {
                Android.getDisplaySize(activity)
            }
            else -> {
                Android.getRealDisplaySize(activity)
            }
        }

        val screenWidth = displaySize.x / metrics.density
        val screenHeight = displaySize.y / metrics.density
        // Width greater than height selects the landscape table. Each table checks widths from
        // largest to smallest, and anything narrower than its last step halves the base size.
        if (screenWidth > screenHeight) {
            when {
                screenWidth >= 1024 ->
                    calcTemp /= 1f
            screenWidth >= 768 -> {
                calcTemp /= (1f + 1f / 4f)
            }
            screenWidth >= 736 -> {
                calcTemp /= 1.3043479f
            }
            screenWidth >= 640 -> {
                calcTemp /= (1f + 1f / 2f)
            }
            screenWidth >= 568 -> {
                calcTemp /= 1.6901408f
            }
            else -> {
                calcTemp /= 2f
            }
            }
        } else {
            when {
                screenWidth >= 640 -> {
                    calcTemp /= 1f
                }
                screenWidth >= 600 -> {
                    calcTemp /= 1.0666667f
                }
                screenWidth >= 480 -> {
                    calcTemp  /= (1f + 1f /(3f))
                }
                screenWidth >= 414 -> {
                    calcTemp /= 1.5458937f
                }
                screenWidth >= 360 -> {
                    calcTemp /= 1.7777778f
                }
                else -> {
                    calcTemp /= 2f
                }
            }
        }

        // Text sizes are neither floored nor converted to px. Example: 28 at 360 dp wide gives
        // 15.75, which rounds to 16.
        dimension = if(isText) {
            calcTemp
        }else {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, floor(calcTemp.toDouble()).toInt().toFloat(), metrics)
        }

        return dimension.roundToInt()
    }

    private fun updateNativeTopBar() {
        // Each call below queries the display size again. The values are base sizes fed through
        // setTopBarSize, not final pixels.
        topLayout.layoutParams.height = setTopBarSize(68, false)

        val closeButtonParams = closeButton.layoutParams as RelativeLayout.LayoutParams
        closeButtonParams.width = setTopBarSize(16, false)
        closeButtonParams.height = setTopBarSize(26, false)
        closeButtonParams.rightMargin = setTopBarSize(20, false)

        (closeButtonText.layoutParams as RelativeLayout.LayoutParams).rightMargin = setTopBarSize(10, false)
        // TextView's float textSize setter takes scaled pixels (sp), which is why the text path
        // returns an unconverted number.
        closeButtonText.textSize = setTopBarSize(28, true).toFloat()

        topLayout.invalidate()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(webView: HiveWebView, strURL: String, postData: String?): View {

        // A null body becomes an empty byte array.
        var postData = postData ?: ""
        val webSettings: WebSettings = webView.getSettings()
        webSettings.setBuiltInZoomControls(true)
        webSettings.setUseWideViewPort(true)

        webView.setPadding(0, 0, 0, 0)
        webView.setWebViewClient(WebViewCallBack())
        webSettings.javaScriptEnabled = true
        try {
            webView.postUrlCI(strURL, postData.toByteArray())
        }catch (e : UnsupportedEncodingException) {
            LoggerImpl.w(Auth.TAG, "[LoginCenterSelectDialog] createWebView Exception : $e")
        }
        return webView
    }

    internal interface AuthLoginCenterSelectDialogListener {
        fun onWebViewFinish(select : String?)
    }

    internal fun dismiss() {
        webViewDialog.dismiss()
    }

    fun isShowing(): Boolean {
        // Returns false while the dialog field is still unset, instead of throwing.
        return if(this::webViewDialog.isInitialized) webViewDialog.isShowing else false
    }

    inner class WebViewCallBack : HiveWebViewClient() {
        /**
         * Once a matching scheme has been handled, later matches fall through to the superclass,
         * so select is written at most once per client.
         */
        var isProgressingScheme = false

        /**
         * Built on the first onPageStarted. Because it is cancelable, a back press closes only
         * this progress dialog.
         */
        internal val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(activity).apply {
                setMessage(setLoadingText())
                setCancelable(true)
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] onPageStarted url: $url")
            // Shown for every page load, including redirects. It is hidden again in onPageFinished
            // or on a scheme match.
            webProgressDialog.show()
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent: $scheme")
            try {
                when {
                    // The configured-scheme branch keeps the whole URL and hides the progress
                    // dialog. The c2s/logincenter branch keeps only the vid parameter, which may
                    // be null. Both return true so the superclass never sees the event.
                    TextUtils.equals(this@LoginCenterSelectDialog.scheme, scheme.scheme) && TextUtils.equals(this@LoginCenterSelectDialog.host, scheme.host) && !isProgressingScheme -> {
                        isProgressingScheme = true
                        select = scheme.url
                        if(webProgressDialog.isShowing) {
                            webProgressDialog.dismiss()
                        }
                        this@LoginCenterSelectDialog.webViewDialog.dismiss()
                        return true
                    }
                    TextUtils.equals("c2s", scheme.scheme) && TextUtils.equals("logincenter", scheme.host) && !isProgressingScheme -> {
                        isProgressingScheme = true
                        select = scheme.parameter["vid"]
                        this@LoginCenterSelectDialog.webViewDialog.dismiss()
                        return true
                    }
                }
            } catch (e : Exception) {
                LoggerImpl.w(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent Exception : $e")
            }
            return super.schemeEvent(view, scheme)
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] onPageFinished url: $url")
            super.onPageFinished(view, url)
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
        }

        private fun setLoadingText(): String {
            // Falls back to a fixed English string when the resource lookup returns null.
            return Resource.getString("hive_logincenter_select_dialog_loading") ?: "Loading..."
        }
    }
}
