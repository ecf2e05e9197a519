package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig
import com.singular.sdk.SingularInstallReceiver
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.Logger
import com.galvivo.analytics.AnalyticsImpl
import org.json.JSONArray

/**
 * Singular adapter; the API key ("@id"), secret ("@key") and event name mapping come from the
 * "Singular" block of the Hive config.
 */
object AnalyticsProviderSingular : AnalyticsProviderAdapter(AnalyticsProviderType.SINGULAR) {
    private const val KEY_events = "events"
    private const val KEY_event = "event"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    override fun init(did: String?, analyticsId: String?): Boolean {
        setProviderEventData()
        val apiKey = providerJsonObject.optString("@id")
        val secret = providerJsonObject.optString("@key")
        if (apiKey.isBlank() || secret.isBlank()) {
            Logger.e("<Singular> api key or secret empty")
            return false
        }
        Singular.init(HiveCoreInitProvider.getInitContext(), SingularConfig(apiKey, secret))
        return true
    }

    override fun sendEvent(eventName: String) {
        if (!isEnable) return
        providerEvent[eventName]?.let { Singular.event(it) }
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        SingularInstallReceiver().onReceive(context, intent)
    }

    /** Quantity is 1, so the unit price equals the full price; the category is "Inapp_Item". */
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (!isEnable) return
        Singular.revenue(analyticsRevenue.currency, analyticsRevenue.priceDouble, analyticsRevenue.refId,
            analyticsRevenue.description, "Inapp_Item", 1, analyticsRevenue.priceDouble)
    }

    override fun trackUnder13() {
        if (!isEnable) return
        Singular.trackingUnder13()
    }

    override fun setCustomUserId(userId: String?) {
        if (!isEnable) return
        if (!userId.isNullOrEmpty()) Singular.setCustomUserId(userId) else Singular.unsetCustomUserId()
    }

    /** The config "event" entry may be an array or a single object of @name/@value pairs. */
    private fun setProviderEventData() {
        val eventsObject = providerJsonObject.optJSONObject(KEY_events)
        val events = eventsObject?.optJSONArray(KEY_event) ?: JSONArray().apply { eventsObject?.optJSONObject(KEY_event)?.let { put(it) } }
        for (i in 0 until events.length()) {
            val event = events.optJSONObject(i) ?: continue
            val name = event.optString(KEY_name)
            val value = event.optString(KEY_value)
            if (name.isNotBlank() && value.isNotBlank()) providerEvent[name] = value
        }
    }
}
