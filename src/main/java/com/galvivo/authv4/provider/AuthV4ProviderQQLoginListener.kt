/*
 * Handles the Tencent SDK's login callbacks for AuthV4ProviderQQ and turns them into ResultAPI
 * outcomes. It writes straight into that object's shared state (myProviderInfo, isLogIn,
 * userToken) and delivers each outcome through AuthV4ProviderAdapter.toMainThread to the listener
 * stored by the latest login call.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONException
import org.json.JSONObject

internal class AuthV4ProviderQQLoginListener : IUiListener {

    /**
     * Keys are read in order: ret, then openid, then access_token; a JSONException stops reading,
     * and later values keep their defaults. A missing "ret" therefore means failure, while
     * {"ret":0,"openid":"o"} without a token still succeeds with userId "o".
     */
    override fun onComplete(response: Any) {
        val json = response as JSONObject
        var ret = false
        var userId = ""
        try {
            ret = 0 == json.getInt("ret")
            userId = json.getString("openid")
            // userToken is assigned before ret is checked, so it is set even when ret is not 0.
            AuthV4ProviderQQ.userToken = json.getString("access_token");
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

        if (ret) {
            //성공
            val msg = "[Provider QQ] login succeeded\nplayerId: $userId"
            LoggerImpl.d(AuthV4.TAG, msg)

            AuthV4ProviderQQ.myProviderInfo.providerUserId = userId
            AuthV4ProviderQQ.myProviderInfo.providerAppId = AuthV4ProviderQQ.QQ_ID
            AuthV4ProviderQQ.isLogIn = true
            AuthV4ProviderAdapter.toMainThread(
                ResultAPI(ResultAPI.SUCCESS,
                    ResultAPI.Code.Success,
                    msg),
                AuthV4ProviderQQ.listener)
        } else {
            //실패
            val msg = "[Provider QQ] login Failed"
            LoggerImpl.d(AuthV4.TAG, msg)
            AuthV4ProviderAdapter.toMainThread(
                ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4QQInvalidResponseData,
                    msg),
                AuthV4ProviderQQ.listener)

        }
    }

    /**
     * Clears the user id, app id and login flag, then reports failure with the SDK's message.
     */
    override fun onError(uiError: UiError) {
        val msg = "[Provider QQ] login Failed\n${uiError.errorMessage}"
        LoggerImpl.w(AuthV4.TAG, msg)
        AuthV4ProviderQQ.myProviderInfo.providerUserId = ""
        AuthV4ProviderQQ.myProviderInfo.providerAppId = null
        AuthV4ProviderQQ.isLogIn = false
        AuthV4ProviderAdapter.toMainThread(
            ResultAPI(ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.AuthV4QQInvalidResponseData,
                msg),
            AuthV4ProviderQQ.listener)
    }

    /**
     * Clears the same state as onError but reports CANCELED.
     */
    override fun onCancel() {
        AuthV4ProviderQQ.myProviderInfo.providerUserId = ""
        AuthV4ProviderQQ.myProviderInfo.providerAppId = null
        AuthV4ProviderQQ.isLogIn = false
        AuthV4ProviderAdapter.toMainThread(
            ResultAPI(ResultAPI.CANCELED,
                ResultAPI.Code.AuthV4QQCancel,
                "Canceled."),
            AuthV4ProviderQQ.listener)
    }

    /**
     * Treated as a failure with the same code as onError, and the warning code is included in the
     * message.
     */
    override fun onWarning(code: Int) {
        val msg = "[Provider QQ] login Failed (Warning)\n code: $code"
        LoggerImpl.w(AuthV4.TAG, msg)
        AuthV4ProviderQQ.myProviderInfo.providerUserId = ""
        AuthV4ProviderQQ.myProviderInfo.providerAppId = null
        AuthV4ProviderQQ.isLogIn = false

        AuthV4ProviderAdapter.toMainThread(
            ResultAPI(ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.AuthV4QQInvalidResponseData,
                msg),
            AuthV4ProviderQQ.listener)
    }
}
