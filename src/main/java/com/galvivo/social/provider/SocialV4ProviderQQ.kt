/*
 * Connects the QQ social wrapper to the provider interface. The object registers itself in
 * providerMap when it is first initialized, so lookups by provider type can find it. Each scheme
 * handler builds a JSONObject describing the outcome and passes it to the listener, even if adding
 * a field throws. Logout disconnects only when a session is connected and reports 1 or 0. The
 * token request connects first and, on success, copies the token and openId from the response.
 */
package com.galvivo.social.provider

import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialQQImpl
import org.json.JSONObject

object SocialV4ProviderQQ : SocialV4ProviderAdapter(SocialV4.ProviderType.QQ) {
    override val serviceName: String
        get() = "qq"

    init {
        // Register this provider so it can be looked up by its provider type
        providerMap[providerType] = this
    }

    override fun isConnected(): Boolean = SocialQQImpl.isConnected()

    /**
     * The disconnect outcome is only logged, so callers of disconnect() never learn whether it
     * succeeded.
     */
    override fun disconnect() {
        SocialQQImpl.disconnect(object : SocialQQImpl.SocialQQListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                LoggerImpl.i("disconnect result:" + result)
            }
        })
    }

    override fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
        val schemeResult = JSONObject()
        try {
            schemeResult.put("service", serviceName)
            schemeResult.put("type", "social/logout")
            schemeResult.put("error_code", HUB_E_SUCCESS)
            // The result is set to 1 right after disconnect() is called. It does not wait for that
            // call's callback, so 1 means a disconnect was started.
            if (isConnected()) {
                disconnect()
                schemeResult.put("result", 1)
            } else {
                schemeResult.put("result", 0)
            }
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialLogoutScheme e:" + e.message)
        }

        // This call sits outside the try, so the listener still gets whatever fields were added
        // before any exception.
        listener.onResult(schemeResult)
    }

    override fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {
        // The listener is reached only from inside this callback, so the caller hears nothing
        // until connect reports back.
        SocialQQImpl.connect(object : SocialQQImpl.SocialQQListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                val schemeResult = JSONObject()
                try {
                    schemeResult.put("service", serviceName)
                    schemeResult.put("type", "social/request_user_token")
                    if (result.isSuccess()) {
                        // If a successful result comes with a null response, error_code still
                        // reports success but the token and openId keys are absent. If the keys
                        // are missing from the response, optString stores empty strings.
                        responseJsonData?.let {
                            schemeResult.put("token", responseJsonData.optString("token"))
                            schemeResult.put("openId", responseJsonData.optString("openId"))
                        }
                        schemeResult.put("error_code", SocialDialog.HUB_E_SUCCESS)
                    } else {
                        schemeResult.put("error_code", HUB_E_INVALID)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("handleSocialRequestUserTokenScheme e:" + e.message)
                }
                listener.onResult(schemeResult)
            }
        })
    }
}
