/*
 * Sets up the Adjust SDK from its provider config section and forwards the shared analytics calls
 * to it. init must run first: it loads the name-to-token event map, builds the config with the app
 * token and optional app secret, then starts the SDK. Only a true result from init lets the other
 * methods act.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustReferrerReceiver
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.Logger
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property

object AnalyticsProviderAdjust : AnalyticsProviderAdapter(AnalyticsProviderType.ADJUST) {
    private const val KEY_key = "@key"
    private const val KEY_secretId = "@secretId"
    private const val KEY_info1 = "@info1"
    private const val KEY_info2 = "@info2"
    private const val KEY_info3 = "@info3"
    private const val KEY_info4 = "@info4"

    /**
     * optString gives an empty string for a missing key, and the blank checks below treat that as
     * absent.
     */
    private val KEY: String by lazy { providerJsonObject.optString(KEY_key) }
    private val SECRET_ID: String by lazy { providerJsonObject.optString(KEY_secretId) }
    private val INFO1: String by lazy { providerJsonObject.optString(KEY_info1) }
    private val INFO2: String by lazy { providerJsonObject.optString(KEY_info2) }
    private val INFO3:  String by lazy { providerJsonObject.optString(KEY_info3) }
    private val INFO4: String  by lazy { providerJsonObject.optString(KEY_info4) }

    object EventKeys {
        const val pid = "pid"
        const val title = "title"
        const val price = "price"
        const val currency = "currency"
        const val orderId = "order_id"
        const val serverId = "server_id"
    }

    override fun init(did: String?, analyticsId: String?): Boolean {
        // Runs before the key check, so the event map is filled even when init returns false.
        setProviderEventData()
        if (KEY.isBlank()) {
            // Log Not import key
            Log.e("HIVE", "Adjust key empty ")
            return false
        }
        val initContext = HiveCoreInitProvider.getInitContext()
        // The production environment is used only when the Hive zone is REAL; every other zone
        // reports to the sandbox.
        val config = AdjustConfig(
            initContext,
            KEY,
            if (Configuration.ZoneType.REAL == Configuration.getZone())
                AdjustConfig.ENVIRONMENT_PRODUCTION
            else
                AdjustConfig.ENVIRONMENT_SANDBOX
        )
        if (!did.isNullOrBlank()) {
            Adjust.addSessionCallbackParameter("did", did)
        }
        // All five values are needed, and each must parse as a Long. A parse failure is caught and
        // logged as a warning, and init continues without an app secret.
        if (SECRET_ID.isNotBlank() && INFO1.isNotBlank() && INFO2.isNotBlank() && INFO3.isNotBlank() && INFO4.isNotBlank()) {
            runCatching {
                config.setAppSecret(
                    SECRET_ID.toLong(),
                    INFO1.toLong(),
                    INFO2.toLong(),
                    INFO3.toLong(),
                    INFO4.toLong()
                )
                Logger.d("<Adjust> setAppSecret value set.")
            }.onFailure {
                Logger.w("<Adjust> setAppSecret failed.\nThrowable : ${it.message}")
            }
        } else {
            Logger.d("<Adjust> more than one of setAppSecret value is empty.")
        }
        Adjust.onCreate(config)
        Adjust.setPushToken(
            Property.INSTANCE.getValue("push.regid_fcm", ""),
            initContext
        )
        return true
    }

    override fun sendEvent(eventName: String) {
        if (!isEnable || providerEvent.isEmpty()) return
        // Only names mapped in the config are sent. With providerEvent["purchase"] = "abc123",
        // sendEvent("purchase") tracks AdjustEvent("abc123"), while sendEvent("login") sends
        // nothing.
        providerEvent[eventName]?.let { event ->
            Adjust.trackEvent(AdjustEvent(event))
        }

    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        // Forwarded even while the adapter is disabled.
        AdjustReferrerReceiver().onReceive(context, intent)
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (!isEnable) return
        providerEvent[eventName]?.let {
            // Price and order id fill Adjust's revenue fields. The same values, plus product id,
            // title and server id, are repeated as callback parameters, and a price of 1.99 is
            // sent as "1.99".
            val adjustEvent = AdjustEvent(it).apply {
                setRevenue(analyticsRevenue.priceDouble, analyticsRevenue.currency)
                setOrderId(analyticsRevenue.refId)
                addCallbackParameter(EventKeys.price, analyticsRevenue.priceDouble.toString())
                addCallbackParameter(EventKeys.currency, analyticsRevenue.currency)
                addCallbackParameter(EventKeys.orderId, analyticsRevenue.refId)
                addCallbackParameter(EventKeys.pid, analyticsRevenue.pid)
                addCallbackParameter(EventKeys.title, analyticsRevenue.title)
                addCallbackParameter(EventKeys.serverId, Configuration.getServerId())
            }
            Adjust.trackEvent(adjustEvent)
        }
    }

    override fun setCustomUserId(userId: String?) {
        if (!isEnable) return
        // A null or empty id removes the "vid" session parameter so that a stale value is not
        // kept.
        if (!TextUtils.isEmpty(userId)) {
            Adjust.addSessionCallbackParameter("vid", userId)
        } else {
            Adjust.removeSessionCallbackParameter("vid")
        }
    }


    override fun onResume() {
        // While the adapter is disabled, lifecycle calls never reach Adjust.
        if (!isEnable) return
        Adjust.onResume()
    }

    override fun onPause() {
        if (!isEnable) return
        Adjust.onPause()
    }
}
