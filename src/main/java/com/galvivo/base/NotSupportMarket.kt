/*
 * Fallback adapter for NOT_SUPPORT: installing does nothing, services always report unavailable,
 * and the callback runs at once with a null ID and false.
 */
package com.galvivo.base

import android.content.Context

class NotSupportMarket : MarketProviderAdapter(ProviderType.NOT_SUPPORT) {
    override fun installProvider(context: Context) {
        // do nothing.
    }

    override fun isServicesAvailable(context: Context, show: Boolean): Boolean  = false

    override fun getAdvertisingClientInfo(context: Context, callback: (advertisingId: String?, isLimitAdTrackingEnabled: Boolean?) -> Unit) {
        callback.invoke(null, false)
    }

}
