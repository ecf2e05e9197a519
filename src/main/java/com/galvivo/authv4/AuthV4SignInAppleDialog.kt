/*
 * Shows the Apple sign-in page in a full-screen, translucent web view dialog. The constructor
 * passes the URL and listener to the AuthV4WebViewDialog base, with empty strings for the other
 * text arguments and the close button type fixed to TYPE_SIGN_IN_APPLE. createWebViewDialog then
 * inflates this dialog's own layout and assigns the base's webView, progressBar and dialogResizer.
 * It sets up the close button, applies the base web view settings and registers display cutout
 * listeners before returning the dialog.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton

internal class AuthV4SignInAppleDialog(
    activity: Activity,
    url: String,
    onPostWebViewListener: AuthV4WebViewDialogListener
) : AuthV4WebViewDialog(
    activity, url, "",
    "", "", CloseButtonType.TYPE_SIGN_IN_APPLE, onPostWebViewListener
) {
    private val APPLE_LOGIN_URL_DEFINED_NONCE = "xprodse8n21"
    private val APPLE_LOGIN_URL_DEFINED_REDIRECT_URI = "https://www.gameplatform.example"
    private val APPLE_LOGIN_URL_DEFINED_RESPONSE_MODE = "query"
    private val APPLE_LOGIN_URL_DEFINED_RESPONSE_TYPE = "code"

    /**
     * The layout must contain the web view, spinner, close button and three cutout layout ids. A
     * missing id makes a cast or a member access on the lookup result throw while the dialog is
     * being built.
     */
    override fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4Dialog {
        // Dialog Creation
        val dialog = AuthV4Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)

        // Dialog LayoutSetting
        dialog.run {
            setContentView(Resource.getLayoutId(activity, "hive_authv4_signinapple_dialog"))
            dialogResizer = DialogResizer(this)
            webView = findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview")) as HiveWebView
            webView.requestOptions.supportHiveTheme = false
            progressBar =
                findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview_spinner")) as ProgressBar
            // The spinner starts hidden, and nothing in this method shows it again.
            progressBar?.visibility = View.GONE

            // close button
            val closeButton =
                findViewById<HiveAnimationButton>(Resource.getViewId(activity, "hive_authv4_close_button"))
            // The constructor always passes TYPE_SIGN_IN_APPLE, so that branch runs unless the
            // base changes closeButtonType. TYPE_NORMAL sets the same three drawables, and
            // TYPE_THEME leaves the button as the layout defines it.
            when (closeButtonType) {
                CloseButtonType.TYPE_NONE -> closeButton.visibility = View.GONE
                CloseButtonType.TYPE_SIGN_IN_APPLE -> {
                    closeButton.setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
                    closeButton.offAnimationResourcesId = R.drawable.authv4_social_close_btn_up_to_down_dark
                    closeButton.onAnimationResourcesId = R.drawable.authv4_social_close_btn_down_to_up_dark
                }
                CloseButtonType.TYPE_THEME -> {}
                CloseButtonType.TYPE_NORMAL -> {
                    closeButton.setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
                    closeButton.offAnimationResourcesId = R.drawable.authv4_social_close_btn_up_to_down_dark
                    closeButton.onAnimationResourcesId = R.drawable.authv4_social_close_btn_down_to_up_dark
                }
            }
            // The click handler comes from the base class and is bound to this dialog instance,
            // not to the activity.
            closeButton.setOnClickedListener(createWebViewDialogOnClickedListener(this))
        }

        // Set web view
        setWebViewSettings(webViewClient, null, null)

        // The listeners are registered before the dialog is returned, so they are in place when
        // the window first sends insets.
        onApplyWindowInsets(dialog)
        return dialog
    }

    private val appleLoginUrl: String? get() {
        if(TextUtils.isEmpty(ConfigurationImpl.getSignInAppleServiceId()))
            return null
        val stringBuilder = StringBuilder()
        val appleLoginUrl = "https://appleid.apple.com/auth/authorize?"
        stringBuilder.append(appleLoginUrl)
            .append("client_id")
            .append("=")
            .append(ConfigurationImpl.getSignInAppleServiceId())
            .append("&")
            .append("nonce")
            .append("=")
            .append(APPLE_LOGIN_URL_DEFINED_NONCE)
            .append("&")
            .append("redirect_uri").append("=")
            .append(APPLE_LOGIN_URL_DEFINED_REDIRECT_URI)
            .append("&")
            .append("response_mode")
            .append("=")
            .append(APPLE_LOGIN_URL_DEFINED_RESPONSE_MODE)
            .append("&")
            .append("response_type")
            .append("=")
            .append(APPLE_LOGIN_URL_DEFINED_RESPONSE_TYPE)
        return stringBuilder.toString()
    }

    /**
     * displayCutout exists only from API 28 (P), so older devices keep the cutout layouts at their
     * XML size. Each placeholder takes the size of the matching safe inset: height for the top,
     * width for the left and right. For example, a top notch with safeInsetTop 80 gives the top
     * layout a height of 80 px. When there is no cutout, displayCutout is null and the size is
     * left unchanged.
     */
    private fun onApplyWindowInsets(dialog: Dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val infoTopCutOutMenu = dialog.findViewById<LinearLayout>(Resource.getViewId(activity, "topCutoutLayout"))
            infoTopCutOutMenu.setOnApplyWindowInsetsListener { v, insets ->
                insets.displayCutout?.run {
                    val layoutParams = v.layoutParams
                    layoutParams.height = safeInsetTop
                    v.layoutParams = layoutParams
                }
                // The insets are returned as they came, not consumed, so child views still receive
                // them.
                insets
            }
            val leftCutOutMenu = dialog.findViewById<LinearLayout>(Resource.getViewId(activity, "leftCutoutLayout"))
            leftCutOutMenu.setOnApplyWindowInsetsListener { v, insets ->
                insets.displayCutout?.run {
                    val layoutParams = v.layoutParams
                    layoutParams.width = safeInsetLeft
                    v.layoutParams = layoutParams
                }
                insets
            }
            val rightCutOutMenu = dialog.findViewById<LinearLayout>(Resource.getViewId(activity, "rightCutoutLayout"))
            rightCutOutMenu.setOnApplyWindowInsetsListener { v, insets ->
                insets.displayCutout?.run {
                    val layoutParams = v.layoutParams
                    layoutParams.width = safeInsetRight
                    v.layoutParams = layoutParams
                }
                insets
            }
        }
    }
}
