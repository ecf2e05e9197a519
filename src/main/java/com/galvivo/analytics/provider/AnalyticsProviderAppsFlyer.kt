package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.appsflyer.AppsFlyerLib
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.Logger
import com.galvivo.analytics.AnalyticsImpl

/**
 * AppsFlyer adapter; the dev key ("@key") and event name mapping come from the "AppsFlyer" block
 * of the Hive config.
 */
object AnalyticsProviderAppsFlyer : AnalyticsProviderAdapter(AnalyticsProviderType.APPSFLYER) {
    /**
     * The event map is read first, so it is set even when the key is blank and init returns false
     * without starting AppsFlyer.
     */
    override fun init(did: String?, analyticsId: String?): Boolean {
        setProviderEventData()
        val devKey = providerJsonObject.optString("@key")
        if (devKey.isBlank()) {
            Logger.e("<AppsFlyer> key empty")
            return false
        }
        val context = HiveCoreInitProvider.getInitContext()
        // init only registers the key; start begins the tracking, so it has to follow init. With a
        // null listener, conversion data is not heard.
        AppsFlyerLib.getInstance().init(devKey, null, context)
        AppsFlyerLib.getInstance().start(context)
        return true
    }

    override fun sendEvent(eventName: String) {
        if (!isEnable) return
        // An event name with no AppsFlyer mapping is dropped.
        providerEvent[eventName]?.let {
            AppsFlyerLib.getInstance().logEvent(HiveCoreInitProvider.getInitContext(), it, emptyMap())
        }
    }

    /** AppsFlyer reads the install referrer by itself. */
    override fun onReferrerReceive(context: Context, intent: Intent) {}

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (!isEnable) return
        providerEvent[eventName]?.let {
            // The revenue goes as priceDouble; a null currency, refId or pid is passed on as null.
            AppsFlyerLib.getInstance().logEvent(HiveCoreInitProvider.getInitContext(), it, mapOf(
                "af_revenue" to analyticsRevenue.priceDouble,
                "af_currency" to analyticsRevenue.currency,
                "af_order_id" to analyticsRevenue.refId,
                "af_content_id" to analyticsRevenue.pid
            ))
        }
    }

    override fun setCustomUserId(userId: String?) {
        if (!isEnable) return
        // null is passed on as is; Singular's adapter unsets instead.
        AppsFlyerLib.getInstance().setCustomerUserId(userId)
    }
}
