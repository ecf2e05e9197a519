/*
 * Connects and disconnects a QQ social account through the AuthV4 QQ provider, reporting each
 * outcome through SocialQQListener. connect first opens a host activity with HiveUiActivity. It
 * runs the provider login inside that activity's onCreate, passes the activity's results on to the
 * provider, and on success hands back a JSON payload with the user token and openId. disconnect
 * relays the provider's logout result, and isConnected reads login state straight from the QQ
 * provider type.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderQQ
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

import org.json.JSONObject

internal object SocialQQImpl {
    val LOG_TAG = "[SocialQQImpl]"
    const val SERVICE_NAME = "qq"

    fun connect(listener: SocialQQListener) {
        LoggerImpl.d(LOG_TAG, "connect")
        try {
            val provider = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.QQ)
            // The is check rejects both a null lookup and a provider of another type, and
            // smart-casts so login, userToken, userId and onResult can be called.
            if (provider is AuthV4ProviderQQ) {
                HiveUiActivity.launch(HiveActivity.getRecentActivity(), object : OnActivityLifecycle() {
                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        // Login starts only once the host activity exists, because the provider
                        // needs a live Activity to run it.
                        provider.login(activity, object : AuthV4ProviderAdapter.ProviderLoginListener {
                            override fun onProviderLoginListener(result: ResultAPI) {
                                if (result.isSuccess()) {
                                    LoggerImpl.d(LOG_TAG, "connect, login onProviderLoginListener success")
                                    val data = JSONObject()
                                    try {
                                        data.put("type", "social/request_user_token")
                                        data.put("service", SERVICE_NAME)
                                        // The "error_code" key holds the success flag, which is
                                        // always true here because this branch runs only on
                                        // success.
                                        data.put("error_code", result.isSuccess())
                                        data.put("token", provider.userToken)
                                        data.put("openId", provider.userId)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                    // If a put throws, the payload is still sent with whatever
                                    // keys were added before the failure.
                                    listener.onComplete(result, data)
                                } else {
                                    LoggerImpl.d(LOG_TAG, "connect, login onProviderLoginListener fail")
                                    listener.onComplete(result, null)
                                }

                                // The host activity is finished after either outcome, so it lives
                                // for just one login attempt.
                                activity.finish()
                            }

                        })
                    }

                    override fun onDestroy(activity: Activity) {
                        super.onDestroy(activity)
                    }

                    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                        super.onActivityResult(activity, requestCode, resultCode, data)
                        // Passing results on lets the provider see the result of any activity it
                        // started from the host activity.
                        provider.onResult(requestCode, resultCode, data)
                    }
                })
            } else {
                LoggerImpl.d(LOG_TAG, "connect, provider is null")
                // A missing or non-QQ provider yields INVALID_PARAM with AuthV4InvalidProviderType
                // and no payload.
                listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, ""), null)
            }
        } catch (e: Exception) {
            LoggerImpl.d(LOG_TAG, "connect, Exception")
            e.printStackTrace()
        }

    }

    fun disconnect(listener: SocialQQListener) {
        LoggerImpl.d(LOG_TAG, "disconnect")

        val provider = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.QQ)

        // Only null is checked here, since logout is called on the adapter type without a cast.
        if (provider == null) {
            LoggerImpl.d(LOG_TAG, "connect, provider is null")
            listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, ""), null)
            return
        }

        // Both outcomes pass the provider's result through unchanged with null data; only the log
        // text differs.
        provider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
            override fun onProviderLogoutListener(result: ResultAPI) {
                if (result.isSuccess()) {
                    LoggerImpl.d(LOG_TAG, "connect, login onProviderLogoutListener success")
                    listener.onComplete(result, null)
                } else {
                    LoggerImpl.d(LOG_TAG, "connect, login onProviderLogoutListener logout")
                    listener.onComplete(result, null)
                }
            }

        })
    }

    fun isConnected(): Boolean {
        // Both values are read from the QQ provider type, not an instance, so no lookup is needed;
        // being logged in with a null token counts as not connected.
        if (AuthV4ProviderQQ.isLogIn && AuthV4ProviderQQ.userToken != null) {
            LoggerImpl.d(LOG_TAG, "isConnected, true")
            return true
        }
        LoggerImpl.d(LOG_TAG, "isConnected, false")
        return false
    }

    /**
     * responseJsonData is non-null only after a successful connect.
     */
    internal interface SocialQQListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }
}
