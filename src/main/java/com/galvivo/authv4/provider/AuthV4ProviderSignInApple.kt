/*
 * Implements the Sign in with Apple provider as a singleton. Login builds an authorization URL,
 * shows it in a web dialog hosted by a launched HiveUiActivity, and exchanges the returned code
 * for a user id and token through AuthV4Network. Calls share three pieces of state: userToken,
 * isLogIn and myProviderInfo.providerUserId. getTokenWithAuthCode sets all three on success and
 * logout clears them, while login skips the web flow when a token and isLogIn are already present.
 * Results reach listeners through toMainThread or mainThreadHandler, and profile and friends
 * lookups always answer NOT_SUPPORTED.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Network
import com.galvivo.authv4.AuthV4SignInAppleDialog
import com.galvivo.authv4.AuthV4WebViewDialog
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.net.URLEncoder

object AuthV4ProviderSignInApple : AuthV4ProviderAdapter(AuthV4.ProviderType.SIGNIN_APPLE) {
    private const val KEY_serviceid = "@serviceid"
    private const val SIGN_IN_APPLE_URL_DEFINED_RESPONSE_MODE = "query"
    private const val SIGN_IN_APPLE_URL_DEFINED_RESPONSE_TYPE = "code"
    internal const val SIGN_IN_APPLE_URL_DEFINED_REDIRECT_URI = "https://www.withhive.com"
    private const val SIGN_IN_APPLE_URL = "https://appleid.apple.com/auth/authorize?"
    private const val SIGN_IN_APPLE_URL_DEFINED_NONCE = "xprodse8n21"
    /**
     * This is read once on first use. An empty value makes getAppleLoginUrl return an empty
     * string, which login turns into an INVALID_PARAM result before any UI is launched.
     */
    private val CLIENT_ID: String by lazy {
        BuildConfig.HIVE_AUTH_SIGNINAPPLE_HIVE_CLIENTID
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] SignInApple Login")

        // Both conditions must hold, so a stored token with isLogIn false still goes through the
        // web flow. The default ResultAPI() is reported as success and no state is touched.
        if(!userToken.isNullOrBlank() && isLogIn) {
            LoggerImpl.d("[Provider SignInApple] login userToken exist.")
            val login = ResultAPI()
            toMainThread(login, listener)
            return
        }

        // This call only validates the URL. onCreate builds it again for the dialog, and both
        // calls see the same CLIENT_ID because the lazy value is fixed after first use.
        val loginUrl = getAppleLoginUrl()
        if (TextUtils.isEmpty(loginUrl)) {
            LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] Login, invalid url data.")
            val login = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4HIVEInvalidParam, "[Provider SignInApple] Login, invalid url data.")
            toMainThread(login, listener)
            return
        }

        val intent = Intent()
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, object : OnActivityLifecycle() {
            // This is assigned in onCreate, and onResume, onPause and onDestroy all use it, so
            // they rely on onCreate having run first; otherwise the lateinit access throws.
            lateinit var dialog: AuthV4SignInAppleDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                dialog = AuthV4SignInAppleDialog(activity, getAppleLoginUrl(), object: AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                    // scheme carries the authorization code returned by the redirect
                    override fun onWebViewFinish(scheme: String?) {
                        // An empty or null scheme means no code came back, and it is reported as
                        // CANCELED with AuthV4AppleCancel.
                        if (!TextUtils.isEmpty(scheme)) {
                            getTokenWithAuthCode(idpType, scheme!!, SIGN_IN_APPLE_URL_DEFINED_REDIRECT_URI) {
                                LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] Login, receive auth code")
                                toMainThread(it, listener)
                            }
                            // The activity finishes as soon as the exchange starts, so the
                            // listener is called later from the network callback, after the UI is
                            // gone.
                            activity.finish()
                        } else {
                            LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] Login, fail to receive auth code")
                            val cancelResult = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4AppleCancel, "")
                            toMainThread(cancelResult, listener)
                            activity.finish()
                        }
                    }

                    override fun onReceivedError(
                        errorCode: Int,
                        description: String?,
                        failingUrl: String?
                    ) {
                        val errorMessage = "[Provider SignInApple] webView Error : errorCode : ${errorCode} decsription : $description failingURL : $failingUrl"
                        LoggerImpl.d(AuthV4.TAG, errorMessage)
                        val errorResult = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4AppleResponseError, errorMessage)
                        toMainThread(errorResult, listener)
                        activity.finish()
                    }
                })
                dialog.show()
            }

            override fun onResume(activity: Activity) {
                super.onResume(activity)
                dialog.onResume()
            }

            override fun onPause(activity: Activity) {
                dialog.onPause()
                super.onPause(activity)
            }

            override fun onDestroy(activity: Activity) {
                // The dialog is dismissed here only while isCalledFinish is false.
                if (!isCalledFinish) {
                    dialog.dismiss()
                }
                super.onDestroy(activity)
            }
        })
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] Logout")
        // State is cleared synchronously, before the result is posted, so a login started right
        // after this sees no token and runs the web flow.
        userToken = null
        myProviderInfo.providerUserId = ""

        isLogIn = false

        // The result is first posted through mainThreadHandler and then passed to toMainThread, so
        // the listener is never called inside logout itself.
        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider SignInApple] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // bRemoveProviderAlso is ignored, and both forms clear the same state.
        logout(listener)
    }

    internal fun getAppleLoginUrl(): String {
        LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] getAppleLoginUrl")
        if(TextUtils.isEmpty(CLIENT_ID)) {
            LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] getAppleLoginUrl clientId is empty")
            return ""
        }

        // Only redirect_uri is URL-encoded; client_id and the fixed nonce, response_mode and
        // response_type values are inserted as they are. response_type code with response_mode
        // query asks for the authorization code in the redirect's query string.
        return "${SIGN_IN_APPLE_URL}client_id=${CLIENT_ID}&nonce=${SIGN_IN_APPLE_URL_DEFINED_NONCE}&redirect_uri=${URLEncoder.encode(SIGN_IN_APPLE_URL_DEFINED_REDIRECT_URI, "UTF-8")}&response_mode=${SIGN_IN_APPLE_URL_DEFINED_RESPONSE_MODE}&response_type=${SIGN_IN_APPLE_URL_DEFINED_RESPONSE_TYPE}"
    }

    internal fun getTokenWithAuthCode(idpType: AuthV4.ProviderType, code: String, redirectUri: String, callback:(result: ResultAPI) -> Unit) {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4ProviderSignInApple] getTokenWithAuthCode")
        // State changes only when the request succeeds and both userId and token are non-empty. A
        // partial response therefore leaves any earlier token and isLogIn as they were.
        AuthV4Network.getAuthIdpToken(idpType, code, redirectUri) { result, userId, token ->
            val apiResult = if (result.isSuccess()) {
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
                    LoggerImpl.i(AuthV4.TAG, "[AuthV4ProviderSignInApple] getTokenWithAuthCode, get userId and token")
                    myProviderInfo.providerUserId = userId
                    userToken = token
                    isLogIn = true
                    ResultAPI(ResultAPI.SUCCESS, Code.Success, "")
                } else {
                    LoggerImpl.i(AuthV4.TAG, "[AuthV4ProviderSignInApple] getTokenWithAuthCode, fail to get userId and token")
                    // Both failure branches return RESPONSE_FAIL with AuthV4InvalidResponseData
                    // and differ only in the message, so a caller cannot tell a failed request
                    // from an empty response by code.
                    ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4InvalidResponseData,"getAuthIdpToken invalid response data(empty - token, userId")
                }
            } else {
                LoggerImpl.i(AuthV4.TAG, "[AuthV4ProviderSignInApple] getTokenWithAuthCode, fail to do getAuthIdpToken")
                ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4InvalidResponseData,"getAuthIdpToken invalid response data")
            }
            // This runs once per network callback, whichever branch built apiResult.
            callback(apiResult)
        }
    }

    override fun getProfile() {
        // With a null listener the posted error reaches no one, and only the log records the call.
        getProfile(null)
    }
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] GetProfile - not supported provider.")
        val msg = "[Provider SignInApple] GetProfile - not supported provider."
        mainThreadHandler.post {
            val error = ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4NotSupportedProviderType, msg)
            listener?.onProviderGetProfileListener(error)
        }
    }

    override fun getFriends(listener: ProviderFriendsListener){
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] GetFriends - not supported provider.")
        val msg = "[Provider SignInApple] GetFriends - not supported provider."
        mainThreadHandler.post {
            val error = ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4NotSupportedProviderType, msg)
            listener.onProviderFriendsListener(error, null)
        }
    }

    override fun isProvisionalKey(): Boolean {
        // This returns true unconditionally for this provider.
        return true
    }
}
