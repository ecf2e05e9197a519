/*
 * Shows a web page in a full-screen translucent dialog, loaded by GET or POST, and turns
 * navigations to known schemes into one result for a listener. The WebViewCallBack client drives
 * the spinner and a load timeout that can switch to a mirror URL. It also routes scheme URLs: a
 * match on the configured scheme and host, a hive/c2shub URL or the Apple sign-in redirect sets
 * select and dismisses the dialog. Every close ends in AuthV4Dialog.dismiss, which posts exactly
 * one listener call: onWebViewFinish with select when no error code was recorded, otherwise
 * onReceivedError. The second constructor builds the dialog and web view; after the first,
 * createWebViewDialog must run before show or loadWebView touch them.
 */
package com.galvivo.authv4

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import java.io.UnsupportedEncodingException

open class AuthV4WebViewDialog {

    /**
     * Receives at most one of these calls, from AuthV4Dialog.dismiss; onWebViewFinish gets select,
     * which stays null when the dialog is closed by the close button or the back key.
     */
    interface AuthV4WebViewDialogListener {
        fun onWebViewFinish(scheme: String?)
        fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
    }

    /**
     * Read only in createWebViewDialog: TYPE_NONE hides the close button, TYPE_NORMAL gives it the
     * dark up/down animation drawables, and the other two leave the button as the layout defines
     * it.
     */
    enum class CloseButtonType {
        TYPE_NONE,     //No close buttons.
        TYPE_NORMAL,   //close button  (default)
        TYPE_THEME,
        TYPE_SIGN_IN_APPLE    // (Apple Sign In)
    }

    /**
     * Replaced each time createWebViewDialog runs; onResume and onPause start and stop it and do
     * nothing while it is null.
     */
    var dialogResizer: DialogResizer? = null

    internal lateinit var webViewDialog: AuthV4Dialog
    internal lateinit var webView: HiveWebView
    internal var progressBar: ProgressBar? = null

    private var isShowing = false
    /**
     * Page to load; the timeout handler may replace it with a mirror URL before reloading.
     */
    internal var url = ""
    internal var loadingText: String? = "Loading..."
    internal lateinit var activity: Activity
    /**
     * When non-blank, loadWebView sends it as a UTF-8 POST body instead of doing a GET.
     */
    internal var postData: String? = null

    //for Old
    internal var webViewDescription: String? = null
    /**
     * A webViewErrorCode of zero means no error; onReceivedError sets these three, and
     * AuthV4Dialog.dismiss then reports them instead of select.
     */
    internal var webViewFailingUrl: String? = null
    internal var webViewErrorCode = 0

    /**
     * Result passed to onWebViewFinish: the full matched URL, a hive scheme URI or an Apple
     * sign-in code, always set before the dialog is dismissed.
     */
    internal var select: String? = null
    internal var scheme: String? = null
    internal var host: String? = null
    internal var authV4WebViewDialogListener: AuthV4WebViewDialogListener? = null

    internal var closeButtonType: CloseButtonType = CloseButtonType.TYPE_NORMAL

    /**
     * Host compared in schemeEvent and handleSignInAppleScheme to recognise the Apple sign-in
     * redirect.
     */
    internal val SIGN_IN_APPLE_REDIRECT_URI = "www.auth-redirect.example"

    /**
     * Sets only the activity and loading text; webViewDialog and webView stay uninitialized until
     * createWebViewDialog is called.
     */
    constructor(activity: Activity) {
        this.activity = activity
        loadingText = Resource.getString("hive_useragree_dialog_loading")
    }

    /**
     * createWebViewDialog reads closeButtonType, so the fields must be assigned before it runs. A
     * blank postData is stored as an empty string so that loadWebView falls back to GET.
     */
    constructor(
            activity: Activity, url: String, postData: String, scheme: String?, host: String?,
            buttonType: CloseButtonType, onPostWebViewListener: AuthV4WebViewDialogListener
    ) {
        LoggerImpl.dL(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : $url\npostData : $postData")
        LoggerImpl.dR(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : $url")
        this.activity = activity
        this.url = url
        this.postData = if (postData.isBlank()) "" else postData
        this.scheme = scheme
        this.host = host
        this.closeButtonType = buttonType
        this.authV4WebViewDialogListener = onPostWebViewListener
        loadingText = Resource.getString("hive_useragree_dialog_loading")
        webViewDialog = createWebViewDialog(WebViewCallBack())

        // For the two IdP pages only, hides the navigation bar, sticky-immersive from KitKat on.
        // The listener re-applies the same flags whenever a visibility change reports
        // SYSTEM_UI_FLAG_FULLSCREEN cleared.
        if (url == UrlManager.AuthV4.viewIdp || url == UrlManager.AuthV4.viewSelectIdp) {
            var uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
            webViewDialog.window?.decorView?.systemUiVisibility = uiOptions
            webViewDialog.window?.decorView?.setOnSystemUiVisibilityChangeListener {
                // Re-apply the flags once the system bars come back
                if (it and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    webViewDialog.window?.decorView?.systemUiVisibility = uiOptions
                }
            }
        }

    }

    fun onResume() {
        dialogResizer?.start()
    }

    fun onPause() {
        dialogResizer?.stop()
    }

    /**
     * Reads the current url, so the mirror reload reuses it with the same body. Null or blank
     * postData gives loadUrl; otherwise postUrlCI receives the UTF-8 bytes.
     */
    internal fun loadWebView() {
        if (postData.isNullOrBlank()) {
            webView.loadUrl(url)
        } else {
            var encodingData: ByteArray? = null
            try {
                encodingData = postData?.toByteArray(Charsets.UTF_8)
                webView.postUrlCI(url, encodingData)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The page is reloaded on every call. The show itself is posted to the main looper, so this
     * may be called from another thread, and an already visible dialog is not shown again.
     */
    open fun show() {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4WebViewDialog] show")
        loadWebView()
        if(!webViewDialog.isShowing) {
            Handler(Looper.getMainLooper()).post { webViewDialog.show() }
        }
    }

    /**
     * Builds the dialog from the hive_authv4_dialog layout and binds webView, progressBar and the
     * close button. As side effects it sets the webView and dialogResizer fields, so it must run
     * before loadWebView. The background is black at alpha 204 of 255, about 80% opaque.
     */
    open fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4Dialog {
        val authv4Dialog = AuthV4Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val colorDrawable = ColorDrawable(Color.BLACK)
        colorDrawable.alpha = 204
        authv4Dialog.window?.setBackgroundDrawable(colorDrawable)
        authv4Dialog.setContentView(Resource.getLayoutId(activity, "hive_authv4_dialog"))

        dialogResizer = DialogResizer(authv4Dialog)

        webView = authv4Dialog.findViewById(Resource.getViewId(activity, "hive_authv4_webview"))
        progressBar = authv4Dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview_spinner")) as ProgressBar
        val closeBtn = authv4Dialog.findViewById<HiveAnimationButton>(Resource.getViewId(activity, "hive_authv4_close_button"))
        when (closeButtonType) {
            CloseButtonType.TYPE_NONE -> closeBtn!!.visibility = View.GONE
            CloseButtonType.TYPE_NORMAL -> {
                closeBtn!!.setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
                closeBtn.offAnimationResourcesId = R.drawable.authv4_social_close_btn_up_to_down_dark
                closeBtn.onAnimationResourcesId = R.drawable.authv4_social_close_btn_down_to_up_dark
            }
            CloseButtonType.TYPE_THEME -> {
            }
            CloseButtonType.TYPE_SIGN_IN_APPLE -> {
            }
            else -> {
            }
        }
        // The spinner stays hidden until onPageStarted shows it.
        progressBar?.visibility = View.GONE //Initialize
        closeBtn.setOnClickedListener(createWebViewDialogOnClickedListener(authv4Dialog))
        setWebViewSettings(webViewClient)
        return authv4Dialog
    }


    /**
     * The close button's listener: dismisses the dialog, which reports to the listener.
     */
    fun createWebViewDialogOnClickedListener(dialog: Dialog) = object : HiveAnimationButton.OnClickedListener {
        override fun onClick() {
            dialog.dismiss()
        }
    }

    /**
     * The colour defaults to transparent so the dimmed dialog background shows through; passing
     * null keeps the view's colour. A chrome client is set only when one is given. JavaScript must
     * be on for the javascript: URLs that handleHiveScheme loads. LOAD_NO_CACHE makes every load
     * skip the cache.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setWebViewSettings(webViewClient: HiveWebViewClient, chromeClient: WebChromeClient? = null, color: Int? = Color.TRANSPARENT) {
        if (color != null) {
            webView.setBackgroundColor(color)
        }
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.settings.domStorageEnabled = true
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = webViewClient
        if (chromeClient != null)
            webView.webChromeClient = chromeClient

        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * Returns true after a history step, and the dialog stays open. Otherwise it hides the
     * spinner, stops any load and returns false, so onBackPressed falls through to the default
     * cancel, which dismisses the dialog.
     */
    internal open fun internalBackPressed(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        } else {
            progressBar?.visibility = View.GONE
            if (webView.isShown) {
                webView.stopLoading()
            }
        }
        return false
    }

    internal fun handleHiveScheme(uri: Uri): Boolean {
        LoggerImpl.dL(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: $uri\n")
        LoggerImpl.dR(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: ${uri.toString().length}\n")
        var redirectUrl: String? = null
        var close = true
        when(uri.host) {
            "close" -> {
            }
            "logout" -> {
                AuthV4Impl.disconnect(AuthV4.ProviderType.HIVE, object : AuthV4.AuthV4DisconnectListener{
                    override fun onAuthV4Disconnect(result: ResultAPI) {
                        // These locals shadow the outer close and redirectUrl because the method
                        // has already returned when the callback runs; if parsing fails, close
                        // stays true and the dialog is dismissed.
                        var redirectUrl: String? = ""
                        var close = true
                        try {
                            close= uri.getBooleanQueryParameter("close", true)
                            redirectUrl = getQueryParameter(uri, "redirect")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        if (close) {
                            select = uri.toString()
                            webViewDialog.dismiss()
                        } else if (!redirectUrl.isNullOrBlank()) {
                            webView.loadUrl(redirectUrl)
                        }
                    }
                })

                return true
            }
            "login" -> {
                var sessionId: String? = null
                var memberNo: String? = null
                var member: String? = null
                var profile_name: String? = null
                var profile_img: String? = null
                try {
                    close = uri.getBooleanQueryParameter("close", true)
                    sessionId = getQueryParameter(uri, "sessionkey")
                    memberNo = getQueryParameter(uri, "uid")
                    getQueryParameter(uri, "did")
                    member = getQueryParameter(uri, "member")
                    redirectUrl = getQueryParameter(uri, "redirect")
                    profile_name = getQueryParameter(uri, "profile_name")
                    profile_img = getQueryParameter(uri, "profile_img")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Nothing is stored unless member is non-blank, even if sessionkey or uid are
                // present; writeProperties persists the values once all five are set.
                if(!member.isNullOrBlank()) {
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, memberNo)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, sessionId)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, member)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_NAME, profile_name)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_IMG, profile_img)
                    Property.INSTANCE.writeProperties()
                }
            }
            "openbrowser" -> {
                try {
                    // Stays open unless close=true is passed. Any exception, for example no
                    // activity to handle the intent, forces close to true, so the dialog is
                    // dismissed.
                    close = uri.getBooleanQueryParameter("close", false)

                    val webMallIntent = Intent(Intent.ACTION_VIEW)
                    val shopUrl = getQueryParameter(uri, "url")
                    webMallIntent.data = Uri.parse(shopUrl)
                    activity.startActivity(webMallIntent)

                } catch (e: Exception) {
                    e.printStackTrace()
                    close = true
                }
            }
            "getpicture" -> {
                //type : (String) camera / gallery
                //maxLongSize : (int) 500
                //outputFileType : (String) PNG/JPEG : png/jpeg
                //quality : (int) 100
                //result  : (String) base64
                // Image string

                close = false

                // Each parameter has its own try, so a bad value falls back alone: maxLongSize=abc
                // keeps 500 while the others still apply. A type other than camera or gallery
                // starts neither picker and sends no callback to the page.
                var type: String? = "gallery"
                var maxLongSize = 500
                var outputFileType = "JPEG"
                var quality = 100
                try {
                    type = getQueryParameter(uri, "type") ?: "gallery"

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    val maxLongSizeStr = getQueryParameter(uri, "maxLongSize") ?: "500"
                    maxLongSize = Integer.parseInt(maxLongSizeStr)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    outputFileType = getQueryParameter(uri, "outputFileType") ?: "JPEG"
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    val qualityStr = getQueryParameter(uri, "quality") ?: "100"
                    quality = Integer.parseInt(qualityStr)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if ("camera" == type) {
                    HivePicture.getPictureFromCamera(maxLongSize,  outputFileType, quality, object: HivePicture.HivePictureResultListener{
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            // The result goes back to the page through
                            // window['native'].getPictureCallback; a failure or a null string
                            // sends an empty string.
                            webView.loadUrl("javascript:window['native'].getPictureCallback('${if(result.isSuccess()) base64encodeString ?: "" else ""}')")
                        }
                    })
                }
                if ("gallery" == type) {
                    HivePicture.getPictureFromGallery(maxLongSize,  outputFileType, quality,object: HivePicture.HivePictureResultListener{
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            webView.loadUrl("javascript:window['native'].getPictureCallback('${if(result.isSuccess()) base64encodeString ?: "" else ""}')")
                        }
                    })
                }
            }
            else -> {
            }
        }

        // Shared exit for every host except logout. With close, select holds the full URI for
        // onWebViewFinish; otherwise the dialog stays open and loads a non-blank redirect.
        if (close) {
            select = uri.toString()
            webViewDialog.dismiss()
        } else if (!redirectUrl.isNullOrBlank()) {
            LoggerImpl.dL("[AuthV4WebViewDialog] redirect : $redirectUrl")
            LoggerImpl.dR("[AuthV4WebViewDialog] redirect")
            webView.loadUrl(redirectUrl)
        }
        return true
    }

    /**
     * On the redirect host, select becomes the code query value (null when absent) and the dialog
     * is dismissed so the listener receives it; any other host is ignored. Returns true either
     * way.
     */
    internal fun handleSignInAppleScheme(uri: Uri): Boolean {
        LoggerImpl.iL(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleSignInAppleScheme: $uri\n")
        LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleSignInAppleScheme: ${uri.toString().length}\n")
        when (uri.host) {
            SIGN_IN_APPLE_REDIRECT_URI -> {
                var signInApple: String? = ""
                try {
                    signInApple = getQueryParameter(uri, "code")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    getQueryParameter(uri, "error")
                    getQueryParameter(uri, "state")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                select = signInApple
                dismiss()
            }
            else -> {
            }
        }
        return true
    }


    /**
     * Null-tolerant wrapper. Before Jelly Bean it turns '+' into spaces in non-blank values, so
     * a+b becomes "a b"; from Jelly Bean on, the value is returned as Uri.getQueryParameter gives
     * it.
     */
    internal fun getQueryParameter(uri: Uri?, key: String): String? {
        return uri?.getQueryParameter(key)?.let { if (!it.isBlank() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) it.replace('+', ' ') else it }
    }

    /**
     * Returns false while no dialog has been built, so it can be called after only the first
     * constructor without throwing.
     */
    open fun isShowing(): Boolean {
        return if (::webViewDialog.isInitialized) {
            webViewDialog!!.isShowing
        } else {
            false
        }
    }

    internal open fun setShowing(showing: Boolean) {
        isShowing = showing
    }

    /**
     * Both constructors register Util's system UI visibility listener on the window's decor view.
     */
    inner class AuthV4Dialog : Dialog {
        constructor(context: Context) : super(context) {
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
        constructor(context: Context, theme: Int) : super(context, theme) {
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
        override fun onBackPressed() {
            if (!internalBackPressed()) {
                super.onBackPressed()
            }
        }

        /**
         * Every close path ends here: close button, back key, scheme match and load error. Hides
         * the spinner and stops any load before closing.
         */
        override fun dismiss() {
            progressBar?.visibility = View.GONE
            // The isInitialized check lets the dialog be dismissed even when webView has not been
            // bound.
            if (this@AuthV4WebViewDialog::webView.isInitialized && webView.isShown) {
                webView.stopLoading()
            }
            val mainThreadHandler = Handler(Looper.getMainLooper())
            // The listener call is posted to the main looper; when dismiss runs on the main
            // thread, it fires after super.dismiss. Clearing the listener makes any later dismiss
            // report nothing.
            mainThreadHandler.post {
                if (authV4WebViewDialogListener != null) {
                    LoggerImpl.d(AuthV4.TAG, "[AuthV4WebViewDialog] Code check :::: $webViewErrorCode\n")
                    // A recorded nonzero error code takes precedence over select, so
                    // onReceivedError is reported even if a scheme had already set select.
                    if (webViewErrorCode == 0) {
                        authV4WebViewDialogListener?.onWebViewFinish(select)
                    } else {
                        authV4WebViewDialogListener?.onReceivedError(webViewErrorCode, webViewDescription, webViewFailingUrl)
                    }
                    authV4WebViewDialogListener = null
                }
            }
            super.dismiss()
        }
    }

    /**
     * Drives the spinner, a one-shot load timeout, scheme routing and error capture for this
     * dialog's web view.
     */
    inner class WebViewCallBack : HiveWebViewClient() {
        /**
         * Cleared on page finish, on error or by the first timeout; it is never set back to true,
         * so the mirror fallback happens at most once per dialog.
         */
        var webViewTimeoutFlag = true

        @SuppressLint("HandlerLeak")
        private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Acts only on what == 0 while the flag is still set. If UrlManager has a mirror
                // for the current url, url is replaced and reloaded through loadWebView, keeping
                // any POST body; a toast shows it when logging is on. With no mirror, only the
                // spinner is hidden.
                if (msg.what == 0 && webViewTimeoutFlag) {
                    webViewTimeoutFlag = false
                    progressBar?.visibility = View.GONE
                    val getMirrorUrl = UrlManager.getMirrorUrl(url)
                    if (getMirrorUrl != null) {
                        url = getMirrorUrl
                        LoggerImpl.eL("\n[AuthV4WebView] Mirror Url: $getMirrorUrl")
                        LoggerImpl.eR("\n[AuthV4WebView] Mirror Url enable")
                        if (Configuration.useLog) {
                            Android.runOnMainThread { Toast.makeText(Configuration.context, "[AuthV4WebView] Mirror Url: $getMirrorUrl", Toast.LENGTH_LONG).show() }
                        }
                        loadWebView()
                    }
                }
                super.handleMessage(msg)
            }
        }

        override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageStarted: $url\n")
            progressBar?.visibility = View.VISIBLE
            // Every page start, including redirects, queues another timeout of httpConnectTimeout
            // seconds; for example, 10 gives 10000 ms. Earlier messages are not removed, but only
            // the first one that arrives while the flag is set acts.
            timeoutHandler.sendEmptyMessageDelayed(0, ConfigurationImpl.httpConnectTimeout * 1000L)
            super.onPageStarted(view, url, icon)
        }

        /**
         * Checked in order: an exact match on the configured scheme and host ends the dialog with
         * the full URL. hive and c2shub go to handleHiveScheme, and https on the Apple redirect
         * host goes to handleSignInAppleScheme. An exception in any branch, and every other
         * scheme, falls through to the superclass.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nschemeEvent: $scheme\n")
            try {
                if (this@AuthV4WebViewDialog.scheme == scheme.scheme && this@AuthV4WebViewDialog.host == scheme.host) {
                    select = scheme.url
                    webViewDialog.dismiss()
                    return true
                } else if ("hive" == scheme.scheme || "c2shub" == scheme.scheme) {
                    val uri = Uri.parse(scheme.url)
                    return handleHiveScheme(uri)
                } else if ("https" == scheme.scheme && SIGN_IN_APPLE_REDIRECT_URI == scheme.host) {
                    val uri = Uri.parse(scheme.url)
                    handleSignInAppleScheme(uri)
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return super.schemeEvent(view, scheme)
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageFinished: $url\n")
            // Clearing the flag here stops any pending timeout from switching to a mirror after
            // the page has loaded.
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            super.onPageFinished(view, url)
        }

        /**
         * Uses the older error callback signature. Records the error for AuthV4Dialog.dismiss,
         * which reports it instead of select, and closes the dialog on the first error.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4WebViewDialog] \nonReceivedError(Old?): $errorCode$description\n")
            this@AuthV4WebViewDialog.webViewErrorCode = errorCode
            this@AuthV4WebViewDialog.webViewDescription = description
            this@AuthV4WebViewDialog.webViewFailingUrl = failingUrl
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            webViewDialog.dismiss()
            super.onReceivedError(view, errorCode, description, failingUrl)
        }
    }

    /**
     * Goes through AuthV4Dialog.dismiss, so the listener is notified; does nothing if no dialog
     * has been built.
     */
    open fun dismiss() {
        if (::webViewDialog.isInitialized) {
            webViewDialog?.dismiss()
        }
    }

}
