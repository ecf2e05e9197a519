/*
 * Drives several attribution SDKs through one interface, with each adapter a singleton that adds
 * itself to a shared map when it is first constructed. initializeProviders asks getInstance for
 * every provider type. getInstance returns an adapter only when that SDK's class loads, and each
 * adapter's init result sets its isEnable flag. The fan-out calls, such as sendEvents and
 * onResumed, walk only the registered adapters. Each adapter reads its own section of the Hive
 * provider config lazily.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

abstract class AnalyticsProviderAdapter(val providerType: AnalyticsProviderType) {
    /**
     * Set from init's result and changed by setEnableProvider. The base class never reads this
     * flag, so each subclass has to check it.
     */
    internal var isEnable: Boolean = false
    protected val providerJsonObject: JSONObject by lazy {
        getProviderFromHiveConfig()
    }
    protected val providerEvent: MutableMap<String, String> = mutableMapOf()

    /**
     * "event" may be an array or a single object. A single object is wrapped into a one-element
     * array, and a missing "events" or "event" gives an empty array.
     */
    private val events: JSONArray by lazy {
        val eventsObject: JSONObject? = providerJsonObject.optJSONObject(KEY_events)
        eventsObject?.optJSONArray(KEY_event) ?: JSONArray().apply {
            eventsObject?.optJSONObject(KEY_event)?.let {
                put(it)
            }
        }
    }

    /** Fills providerEvent from the config's @name/@value event entries. */
    protected fun setProviderEventData() {
        val eventsLength: Int = events.length()
        if (eventsLength <= 0) return
        for (i in 0 until eventsLength) {
            // An entry without @name or @value makes getString throw and is skipped, and so is a
            // blank one. A repeated name keeps its last value. For example,
            // {"events":{"event":{"@name":"purchase","@value":"abc123"}}} gives
            // providerEvent["purchase"] = "abc123".
            val eventObject = events.optJSONObject(i) ?: continue
            try {
                val name = eventObject.getString(KEY_name)
                val value = eventObject.getString(KEY_value)
                if (name.isBlank() || value.isBlank()) {
                    continue
                }
                providerEvent[name] = value
            } catch (ignore: Exception) {
            }
        }
    }

    /**
     * Runs while each subclass object is being constructed, so an adapter is in providerMap from
     * the first time getInstance references it.
     */
    init {
        providerMap[providerType] = this
    }

    protected open fun getProviderFromHiveConfig(): JSONObject {
        HiveLifecycle.getHiveConfigProviders()?.let { providers ->
            try {
                val itr: Iterator<*> = providers.keys()
                while (itr.hasNext()) {
                    val key = itr.next() as String
                    // Keys are compared case-insensitively, so "adjust" selects ADJUST. The first
                    // match in key order wins.
                    if (key.equals(providerType.value, ignoreCase = true)) {
                        return providers.getJSONObject(key)
                    }
                }
            } catch (ignore: Exception) {}
        }

        // Returned when there are no providers, no match, or a failed lookup, so optString reads
        // on it yield empty strings instead of throwing.
        return JSONObject()
    }

    abstract fun init(did: String?, analyticsId: String?): Boolean
    abstract fun sendEvent(eventName: String)
    abstract fun onReferrerReceive(context: Context, intent: Intent)
    abstract fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue)
    internal open fun onResume() {}
    internal open fun onPause() {}
    open fun trackUnder13() {}
    open fun setCustomUserId(userId: String?) {}

    enum class AnalyticsProviderType(val value: String) {
        ADJUST("Adjust"), APPSFLYER("AppsFlyer"), SINGULAR("Singular")
    }


    companion object {
        private const val KEY_events = "events"
        private const val KEY_event = "event"
        private const val KEY_name = "@name"
        private const val KEY_value = "@value"

        private val providerMap = HashMap<AnalyticsProviderType, AnalyticsProviderAdapter>()

        /**
         * Must run before the fan-out calls, because those only iterate adapters that getInstance
         * has already produced.
         */
        fun initializeProviders(did: String?, analyticsId: String?) {
            for (provider in AnalyticsProviderType.values()) {
                val adapter = getInstance(provider) ?: continue
                adapter.isEnable = adapter.init(did, analyticsId)
            }
        }

        /**
         * An unknown name, or an adapter that is not registered yet, is left unchanged.
         */
        fun setEnableProvider(providerName: String, isEnable: Boolean) {
            for (provider in AnalyticsProviderType.values()) {
                if (provider.value.equals(providerName, ignoreCase = true)) {
                    providerMap[provider]?.let {
                        it.isEnable = isEnable
                    }
                }
            }
        }

        /**
         * The first reference here constructs and registers the adapter. When the SDK is not on
         * the classpath, this returns null and the adapter is never created.
         */
        fun getInstance(providerType: AnalyticsProviderType): AnalyticsProviderAdapter? {
            return when (providerType) {
                AnalyticsProviderType.ADJUST -> {
                    if (findClassForName("com.adjust.sdk.Adjust")) {
                        AnalyticsProviderAdjust
                    } else {
                        null
                    }
                }
                AnalyticsProviderType.APPSFLYER -> {
                    if (findClassForName("com.appsflyer.AppsFlyerLib")) {
                        AnalyticsProviderAppsFlyer
                    } else {
                        null
                    }
                }
                AnalyticsProviderType.SINGULAR -> {
                    if (findClassForName("com.singular.sdk.Singular")) {
                        AnalyticsProviderSingular
                    } else {
                        null
                    }
                }
            }
        }

        fun sendEvents(eventName: String) {
            for (adapter in providerMap.values) {
                adapter.sendEvent(eventName)
            }
        }

        /**
         * Unlike the other fan-outs, this goes through getInstance. It therefore reaches every
         * provider whose SDK is present, even before initializeProviders runs, and it ignores
         * isEnable.
         */
        fun onReferrerReceives(context: Context, intent: Intent) {
            for (adapter in AnalyticsProviderType.values()) {
                getInstance(adapter)?.onReferrerReceive(context, intent)
            }
        }

        fun sendRevenueEvents(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
            for (adapter in providerMap.values) {
                adapter.sendRevenueEvent(eventName, analyticsRevenue)
            }
        }
        fun setAgeGateUnder13() {
            for(adapter in providerMap.values) {
                adapter.trackUnder13()
            }
        }

        fun setCustomUserId(userId: String?) {
            for(adapter in providerMap.values) {
                adapter.setCustomUserId(userId)
            }
        }

        fun onResumed() {
            for(adapter in providerMap.values) {
                adapter.onResume()
            }
        }
        fun onPaused() {
            for(adapter in providerMap.values) {
                adapter.onPause()
            }
        }

        private fun findClassForName(path: String): Boolean {
            return try {
                Class.forName(path)
                true
            } catch (ignore: Exception) {
                false
            }
        }
    }
}
