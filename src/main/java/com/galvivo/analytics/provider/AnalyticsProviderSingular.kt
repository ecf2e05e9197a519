package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig
import com.singular.sdk.SingularInstallReceiver
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.Logger
import com.galvivo.analytics.AnalyticsImpl

/**
 * Singular adapter; the API key ("@id"), secret ("@key") and event name mapping come from the
 * "Singular" block of the Hive config.
 */
object AnalyticsProviderSingular : AnalyticsProviderAdapter(AnalyticsProviderType.SINGULAR) {
    override fun init(did: String?, analyticsId: String?): Boolean {
        setProviderEventData()
        val apiKey = providerJsonObject.optString("@id")
        val secret = providerJsonObject.optString("@key")
        // Both are required; either one blank skips Singular.init and returns false.
        if (apiKey.isBlank() || secret.isBlank()) {
            Logger.e("<Singular> api key or secret empty")
            return false
        }
        Singular.init(HiveCoreInitProvider.getInitContext(), SingularConfig(apiKey, secret))
        return true
    }

    override fun sendEvent(eventName: String) {
        if (!isEnable) return
        // An event name with no Singular mapping is dropped.
        providerEvent[eventName]?.let { Singular.event(it) }
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        // Not gated by isEnable, unlike the sends.
        SingularInstallReceiver().onReceive(context, intent)
    }

    /** Quantity is 1, so the unit price equals the full price; the category is "Inapp_Item". */
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (!isEnable) return
        // Unlike sendEvent, neither eventName nor the event map is used: every revenue goes to
        // Singular.revenue.
        Singular.revenue(analyticsRevenue.currency, analyticsRevenue.priceDouble, analyticsRevenue.refId,
            analyticsRevenue.description, "Inapp_Item", 1, analyticsRevenue.priceDouble)
    }

    override fun trackUnder13() {
        if (!isEnable) return
        Singular.trackingUnder13()
    }

    override fun setCustomUserId(userId: String?) {
        if (!isEnable) return
        // Null or empty unsets the id rather than passing on an empty one.
        if (!userId.isNullOrEmpty()) Singular.setCustomUserId(userId) else Singular.unsetCustomUserId()
    }
}
