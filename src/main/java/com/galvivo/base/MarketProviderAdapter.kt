/*
 * Defines what an app-store services provider must offer (install, availability check and
 * advertising ID lookup), and keeps one registered adapter per ProviderType in a static map.
 * Callers register an implementation with setMarketProvider and later fetch it with getInstance.
 * getInstance returns null for a type until something has been registered for it. ProviderType
 * pairs each constant with a string value so it can be looked up from text.
 */
package com.galvivo.base

import android.content.Context
import java.io.Serializable

abstract class MarketProviderAdapter(
    providerType: ProviderType
) {
    abstract fun installProvider(context: Context)
    abstract fun isServicesAvailable(context: Context, show: Boolean = false): Boolean
    /**
     * The advertising ID and the limit-tracking flag come back through the callback rather than as
     * a return value.
     */
    abstract fun getAdvertisingClientInfo(context: Context, callback: (advertisingId: String?, isLimitAdTrackingEnabled: Boolean?) -> Unit)

    companion object {
        /*****************
         * Static Implements
         */
        private val providerMap: HashMap<ProviderType, MarketProviderAdapter> = HashMap()

        fun getInstance(providerType: ProviderType): MarketProviderAdapter? {
            return when(providerType) {
                ProviderType.FACEBOOK_CLOUD -> { providerMap[ProviderType.FACEBOOK_CLOUD] }
                ProviderType.GOOGLE_PLAY -> { providerMap[ProviderType.GOOGLE_PLAY] }
                ProviderType.NOT_SUPPORT -> { providerMap[ProviderType.NOT_SUPPORT] }
                else -> { null }
            }
        }

        fun setMarketProvider(providerType: ProviderType, provider: MarketProviderAdapter) {
            when(providerType) {
                ProviderType.FACEBOOK_CLOUD -> { providerMap[ProviderType.FACEBOOK_CLOUD] = provider }
                ProviderType.GOOGLE_PLAY -> { providerMap[ProviderType.GOOGLE_PLAY] = provider }
                ProviderType.NOT_SUPPORT -> { providerMap[ProviderType.NOT_SUPPORT] = provider }
            }
        }
    }

    /*****************
     * Static Values
     */
    /**
     * 마켓 타입 정의
     */
    enum class ProviderType(val value: String): Serializable {
        NOT_SUPPORT("NOT_SUPPORT"),
        FACEBOOK_CLOUD("FACEBOOK_CLOUD"),
        GOOGLE_PLAY("GOOGLE_PLAY"),
        ;

        companion object {
            private val map = HashMap<String, ProviderType>()

            init {
                enumValues<ProviderType>().forEach { item ->
                    map[item.value] = item
                }
            }

            /**
             * Matches the exact string value: "GOOGLE_PLAY" gives GOOGLE_PLAY, and any other text,
             * including a different case, gives null.
             */
            fun getProviderType(key: String): ProviderType? {
                return map[key]
            }
        }
    }

}
