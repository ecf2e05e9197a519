/*
 * Turns a market-connect callback into a coroutine result by passing the connect result to the
 * suspended continuation that is waiting for it.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation

class SubscriptionMarketConnectResultListener(
    private val cont: CancellableContinuation<ResultAPI>
) : IAPV4MarketInfoListener {

    override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
        LoggerImpl.d("[HiveIAP] getSubscriptionProductInfo: internal marketConnect result: $result")
        // Skips the resume when the continuation is no longer active, so a duplicate or late
        // callback is dropped.
        if (cont.isActive) {
            cont.resume(result) { }
        }
    }
}
