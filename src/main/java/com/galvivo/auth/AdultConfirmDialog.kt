package com.galvivo.auth

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.adultconfirm.AdultCheck
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect

import java.io.UnsupportedEncodingException
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

import unnamed.IAPV2Impl

class AdultConfirmDialog : Dialog {
  /**
   * Created once and reused by every createBaseView call; onPageFinished enables or greys it out
   * depending on whether the WebView can go back.
   */
  private val mBackButton: ImageView by lazy { ImageView(context) }
  private val mCloseButton: ImageView by lazy { ImageView(context) }
  /**
   * Assigned on the main thread in show() once the server answers "Y"; stays null for the other
   * answers, so onKeyDown then has no page to act on.
   */
  private var mWebView: WebView? = null

  /**
   * UNKNOWN here works as a marker meaning "the web page is still needed"; every other outcome in
   * show() replaces it with a final code.
   */
  private var result: ResultAPI = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "")
  private var listener: Auth.AuthAdultConfirmListener? = null
  private var playerInfo: AuthV4.PlayerInfo? = null

  /**
   * Written by WebViewCallBack.schemeEvent and read, then cleared, by the dismiss listener set in
   * show(); null means the page never reported a result.
   */
  private var queryParameterResult: String? = null
  private var queryParameterResultMsg: String? = null

  /**
   * With a null listener, listener and playerInfo both stay null, so no outcome is ever reported.
   */
  constructor(context: Context, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
    LoggerImpl.d("[AdultConfirm] create")
    if (listener == null) {
      LoggerImpl.w("[AdultConfirm] show - listener is null")
    } else {
      this.playerInfo = null
      this.listener = listener
    }
  }

  /**
   * The given playerInfo supplies the vid and session key sent to the web page instead of the
   * current account's; with a null listener it is ignored.
   */
  constructor(context: Context, playerInfo: AuthV4.PlayerInfo, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
    LoggerImpl.d("[AdultConfirm] create")
    if (listener == null) {
      LoggerImpl.w(null, "[AdultConfirm] show - listener is null")
    } else {
      this.playerInfo = playerInfo
      this.listener = listener
    }
  }

  /**
   * Replaces the normal show: the dialog only becomes visible when the server asks for
   * verification, and every other path ends in a listener call.
   */
  override fun show() {
    Protocol<AdultCheck>()
      .apply {
        setParam(HiveKeys.KEY_api, "adult_auth_check")
        // A selectedMarket of 0 is sent as an explicit JSON null rather than as the number 0.
        setParam(HiveKeys.KEY_market_id, if (IAPV2Impl.selectedMarket == 0) JSONObject.NULL else IAPV2Impl.selectedMarket)
        setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        setParam(HiveKeys.KEY_appversion, Android.appVersion)
        setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthKeys.DID))
        setParam(HiveKeys.KEY_country, Android.country)
        setParam(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
        setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
        setParam(HiveKeys.KEY_vid_sessionkey, HiveLifecycle.account.accessToken)
        setParam(HiveKeys.KEY_uid_sessionkey, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
        setParam(HiveKeys.KEY_world, ConfigurationImpl.serverId)
      }.request {
        // Reset on each response, so an outcome left over from an earlier show() call cannot stop
        // the dialog from appearing.
        result = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "")
        if (it.response.isSuccess) {
          val adultConfirmResult = it.response.adultConfirmResult
          val adultConfirmResultMsg = it.response.adultConfirmResultMsg

          val content = it.response.contentJSONObject
          val url = content.optString("auth_url")
          // A missing or blank result field is treated as a malformed response, and the dialog is
          // not shown.
          if (adultConfirmResult.isNullOrBlank()) {
            LoggerImpl.w("[AdultConfirm] httpClientResponse error")
            result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthInvalidServerResponse, "httpClientResponse error : responseResult is null")
          } else {
            // The match ignores case, so "y" and "n" behave the same as "Y" and "N".
            when (adultConfirmResult.toUpperCase(Locale.US)) {
              "Y" -> {
                LoggerImpl.w("[AdultConfirm] responseResult success")

                // Both icons are decoded here because createBaseView, posted below, needs
                // ready-made bitmaps.
                val bmpBack = BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_media_rew)
                val bmpClose = BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_menu_close_clear_cancel)

                val bmpCloseBlack = convertBlackNWhite(bmpClose)

                val postData = JSONObject().putCI()

                try {
                  val vid: String
                  val vidSessionKey: String

                  // Without playerInfo the current account's vid and access token are used, and
                  // null values become empty strings; with playerInfo its playerId and playerToken
                  // are used instead.
                  this.playerInfo.also { playerInfo ->
                    if (playerInfo == null) {
                      HiveLifecycle.account.also { account ->
                        vid = if (account.vid.isNullOrEmpty()) "" else account.vid.orEmpty()
                        vidSessionKey = if (account.accessToken.isNullOrEmpty()) "" else account.accessToken.orEmpty()
                      }
                    } else {
                      vid = playerInfo.playerId.toString()
                      vidSessionKey = playerInfo.playerToken
                    }
                  }

                  // This JSON becomes the POST body of the first page load in createWebView.
                  postData.apply {
                    put("appid", ConfigurationImpl.appId)
                    put("vid", vid)
                    put("vid_sessionkey", vidSessionKey)
                  }

                } catch (e: JSONException) {
                  LoggerImpl.w(null, "[AdultConfirm] show - invalid user.")
                  // The listener is told about the failure right away, and return@request skips
                  // the final post, so it is not called a second time.
                  result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidUser, "[AdultConfirm] invalid user.")

                  Handler(Looper.getMainLooper()).post {
                    listener?.onAuthAdultConfirm(result)
                  }

                  return@request
                }

                // Runs on every dismissal, whether from the close button, the back key or
                // schemeEvent. Only a result of exactly "Y" counts as success; a missing or other
                // value is reported as a user cancel, with a default message when the page sent
                // none.
                setOnDismissListener {
                  Handler(Looper.getMainLooper()).post {
                    if (TextUtils.equals("Y", queryParameterResult)) {
                      LoggerImpl.d(null, "[AdultConfirm] authorization success")
                      queryParameterResultMsg = queryParameterResultMsg.let {
                        if (TextUtils.isEmpty(it)) "authorization success" else it
                      }
                      result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, queryParameterResultMsg)
                    } else {
                      LoggerImpl.d(null, "[AdultConfirm] authorization failed")
                      queryParameterResultMsg = queryParameterResultMsg.let {
                        if (TextUtils.isEmpty(it)) "user canceled" else it
                      }
                      result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthUserCanceled, queryParameterResultMsg)
                    }
                    listener?.onAuthAdultConfirm(result)

                    // Cleared so that a later dismissal without a new scheme event is not reported
                    // as the old result.
                    queryParameterResult = null
                    queryParameterResultMsg = null
                  }
                }

                // Posted before the final post at the end of the callback and on the same main
                // Handler, so the content view is set before super.show() runs.
                Handler(Looper.getMainLooper()).post {
                  mWebView = createWebView(context, url, postData.toString())
                  setContentView(createBaseView(context, mWebView, bmpBack, bmpCloseBlack))
                }
              }
              "N" -> {
                // "N" means no verification is needed, so success is reported without showing the
                // page.
                LoggerImpl.d(null, "[AdultConfirm] onRequestNetworkTaskListener skip")
                result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "adult confirm skip")
              }
              else -> {
                LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener failed")
                // Any other value is reported as a server failure, carrying the server's own
                // message.
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, adultConfirmResultMsg)
              }
            }
          }
        } else {
          LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener network error")
          result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm, "[AdultConfirm] onRequestNetworkTaskListener network error")
        }

        // A result other than UNKNOWN means the web view is not needed
        Handler(Looper.getMainLooper()).post {
          if (result.errorCode != ResultAPI.UNKNOWN) {
            listener?.onAuthAdultConfirm(result)
          } else {
            // Reached only on the "Y" path, where result is still UNKNOWN; the dialog then appears
            // with the WebView already in place.
            super.show()
          }
        }
      }
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // The back key is used only on ACTION_DOWN. It steps back through the page history first and
    // closes the dialog only when there is no earlier page.
    if (event.action == KeyEvent.ACTION_DOWN) {
      LoggerImpl.d("[AdultConfirm] onKeyDown: ACTION_DOWN")
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        mWebView?.let {
          if (it.canGoBack()) {
            it.goBack()
          } else {
            dismiss()
          }
        }

        // Back is consumed even when mWebView is null, so the default Dialog back handling never
        // runs for it.
        return true
      }
    }

    return super.onKeyDown(keyCode, event)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)

    if (hasFocus) {
      // Re-applied each time the window gains focus, so the change to the decor view is renewed
      // after things like other dialogs or the keyboard.
      Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
    }
  }

  /**
   * Builds a vertical layout: a black top bar with two buttons of equal weight, each taking half
   * the width, above the WebView, which fills the rest.
   */
  private fun createBaseView(context: Context, WebView: WebView?, bmpBack: Bitmap, bmpClose: Bitmap): View {
    return LinearLayout(context).apply {
      layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.TOP

      addView(
        LinearLayout(context).apply {
          layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
          setBackgroundColor(Color.BLACK)
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER
          addView(
            mBackButton.apply {
              (parent as? ViewGroup)?.removeView(this)
              layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
              setImageBitmap(bmpBack)
              // This button only goes back in history and does nothing on the first page; unlike
              // the back key, it never closes the dialog.
              setTouchEffect {
                WebView?.let {
                  if (it.canGoBack()) {
                    it.goBack()
                  }
                }
              }
            }
          )
          addView(
            mCloseButton.apply {
              (parent as? ViewGroup)?.removeView(this)
              layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
              setImageBitmap(bmpClose)
              setTouchEffect {
                dismiss()
              }
            }
          )
        }
      )
      addView(WebView)
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun createWebView(context: Context, strURL: String, postString: String): WebView {
    return WebView(context).apply {
      layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

      // Together with loadWithOverviewMode and useWideViewPort below, this lets the WebView pick a
      // starting zoom that fits the page's width.
      setInitialScale(0)
      setPadding(0, 0, 0, 0)

      settings.apply {
        loadWithOverviewMode = true
        builtInZoomControls = true
        useWideViewPort = true
        javaScriptEnabled = true

        // Applies only above API 18, so on API 18 itself (18 < 18 is false) the default cache mode
        // stays in place.
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
          cacheMode = WebSettings.LOAD_NO_CACHE
        }
      }

      webViewClient = WebViewCallBack(context)

      webChromeClient = object : WebChromeClient() {
        // JavaScript alerts are shown as a native dialog that cannot be cancelled, so the page's
        // alert always ends through result.confirm(). Returning true stops the WebView from
        // showing its own alert.
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
          LoggerImpl.d(null, "[AdultConfirm] onJsAlert: $message")

          AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
            .setCancelable(false)
            .create()
            .show()

          return true
        }
      }

      // The JSON body is sent as POST data; fall back to a plain load if it cannot be encoded
      val retValue: ByteArray? = try {
        postString.toByteArray(charset("UTF-8"))
      } catch (e: UnsupportedEncodingException) {
        LoggerImpl.w(null, "[AdultConfirm] showWebView error: $e")
        null
      }

      if (retValue != null) {
        // postUrl sends the bytes as the POST body to strURL, so the page receives appid, vid and
        // vid_sessionkey in one request.
        postUrl(strURL, retValue)
      } else {
        loadUrl(strURL)
      }
    }
  }

  // Turns every pixel into black or white by its luminance and raises its opacity
  private fun convertBlackNWhite(bitmap: Bitmap): Bitmap {
    val retBitmap: Bitmap

    // A mutable input is changed in place; an immutable one, such as the decoded resource, is
    // first copied into a mutable ARGB_8888 bitmap.
    if (bitmap.isMutable) {
      retBitmap = bitmap
    } else {
      retBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    }

    val w = bitmap.width
    val h = bitmap.height

    for (x in 0 until w) {
      for (y in 0 until h) {
        var pixel = retBitmap.getPixel(x, y)
        var alpha = Color.alpha(pixel)
        val red = Color.red(pixel)
        val green = Color.green(pixel)
        val blue = Color.blue(pixel)
        // Weighted luminance: grey (200,200,200) gives about 200.18, so 200, and grey
        // (100,100,100) gives about 100.09, so 100.
        var rgb = (red * 0.2999 + green * 0.587 + blue * 0.114).toInt()

        // Values up to and including 128 become black, and anything above becomes white, so 100
        // turns black and 200 turns white.
        rgb = when (rgb) {
          in 0..128 -> 0
          else -> 255
        }

        // The clamp keeps alpha within 0..255: alpha 0 becomes 200, while alpha 100 would reach
        // 300 and is cut to 255.
        alpha += 200
        if (alpha > 255) {
          alpha = 255
        }

        pixel = Color.argb(alpha, rgb, rgb, rgb)
        retBitmap.setPixel(x, y, pixel)
      }
    }

    return retBitmap
  }

  /**
   * An inner class, so it can write the dialog's query fields, read mWebView, change mBackButton
   * and call the dialog's dismiss().
   */
  inner class WebViewCallBack constructor(var context: Context) : HiveWebViewClient() {
    /**
     * Created lazily on first use, and one instance is shared by all page loads of this client.
     */
    private val webProgressDialog: ProgressDialog by lazy { ProgressDialog(context) }

    override fun onLoadResource(view: WebView, url: String) {
      LoggerImpl.d("[AdultConfirm] onLoadResource url : $url")
      super.onLoadResource(view, url)
    }

    @Deprecated("")
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
      LoggerImpl.d("[AdultConfirm] shouldOverrideUrlLoading url : $url")
      return super.shouldOverrideUrlLoading(view, url)
    }

    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      LoggerImpl.d("[AdultConfirm] shouldOverrideUrlLoading WebResourceRequest : ${request.url}")
      return super.shouldOverrideUrlLoading(view, request)
    }

    // The page reports its result through a c2s://adultAuthResult link
    override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
      LoggerImpl.d("[AdultConfirm] schemeEvent")

      try {
        Uri.parse(scheme.url).also { uri ->
          if (uri.scheme == "c2s" && uri.host == "adultAuthResult") {
            queryParameterResult = uri.getQueryParameter("result")
            queryParameterResultMsg = uri.getQueryParameter("result_msg")

            LoggerImpl.d("[AdultConfirm] queryParameterResult : " + (queryParameterResult ?: "null"))
            LoggerImpl.d("[AdultConfirm] queryParameterResultMsg : " + (queryParameterResultMsg ?: "null"))

            // Dismissing here triggers the listener set in show(), which reads the two values just
            // stored.
            dismiss()
            return true
          }
        }
      } catch (e: Exception) {
        LoggerImpl.w("[AdultConfirm] schemeEvent error: $e")
      }

      return false
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
      LoggerImpl.d(null, "[AdultConfirm] onPageStarted url : $url")

      webProgressDialog.let {
        // Showing the spinner is posted to the main Handler; the error and finish callbacks below
        // hide it directly when it is showing.
        Handler(Looper.getMainLooper()).post {
          it.show()
        }
      }

      super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
      super.onPageFinished(view, url)
      LoggerImpl.d("[AdultConfirm] onPageFinished url: $url")

      if (webProgressDialog.isShowing) {
        webProgressDialog.dismiss()
      }

      // Runs after every finished load, so the back button's enabled state and dark-grey tint
      // follow the current history.
      mWebView.also {
        if (it?.canGoBack() == true) {
          mBackButton.apply {
            isEnabled = true
            drawable.clearColorFilter()
          }
        } else {
          mBackButton.apply {
            isEnabled = false
            drawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP)
          }
        }
      }
    }

    @Deprecated("")
    @Suppress("DEPRECATION")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
      LoggerImpl.w("[AdultConfirm] (Deprecated) onReceivedError errorCode: $errorCode, $description, failingUrl: $failingUrl")

      if (webProgressDialog.isShowing) {
        webProgressDialog.dismiss()
      }

      super.onReceivedError(view, errorCode, description, failingUrl)
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      // Only main-frame errors hide the spinner; failed loads of images or scripts inside the page
      // leave it alone.
      if (request.isForMainFrame) {
        LoggerImpl.w("[AdultConfirm] onReceivedError errorCode: ${error.errorCode}, ${error.description}, failingUrl: ${request.url}")

        if (webProgressDialog.isShowing) {
          webProgressDialog.dismiss()
        }
      }

      super.onReceivedError(view, request, error)
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
      // As with onReceivedError, only an HTTP error for the main page hides the spinner.
      if (request.isForMainFrame) {
        LoggerImpl.d("[AdultConfirm] onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")

        if (webProgressDialog.isShowing) {
          webProgressDialog.dismiss()
        }
      }

      super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
      LoggerImpl.d("[AdultConfirm] onReceivedSslError errorCode: ${error.primaryError}, failingUrl: ${error.url}")

      // The spinner is hidden first; what to do with the SslErrorHandler is left to the superclass
      // call.
      if (webProgressDialog.isShowing) {
        webProgressDialog.dismiss()
      }

      super.onReceivedSslError(view, handler, error)
    }
  }
}
