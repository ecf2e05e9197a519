/*
 * Continues a subscription product info request after market selection. On success it asks the
 * newly selected market for subscription products. On failure it passes the failed result to the
 * listener with a null list and zero.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class SubscriptionMarketInfoListener(
    private val handler: Handler,
    private val listener: IAPV4ProductInfoListener
) : IAPV4MarketInfoListener {

    override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
        if (result.isSuccess()) {
            // Both outcomes are posted to the handler, so the listener is called on that handler's
            // thread.
            handler.post {
                (IAPV4Impl.markets[IAPV4Impl.selectedMarket] as BaseMarketAPI)
                    .getSubscriptionProductInfo(listener)
            }
        } else {
            LoggerImpl.e("[HiveIAP] getSubscriptionProductInfo showMarketSelection failed")
            handler.post { listener.onIAPV4ProductInfo(result, null, 0) }
        }
    }
}
