/*
 * Gets product info from the selected market and sets up the market first when needed. If the
 * module is not initialized, the function suspends on an internal market connect. If that connect
 * fails, it reports IAPV4NeedMarketConnect on the main thread and stops. If no market is selected,
 * it shows market selection and returns at once, and the selection callback continues the request
 * through the handler. Otherwise it calls the selected market's getProductInfo directly.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal suspend fun requestProductInfo(
    listener: IAPV4ProductInfoListener,
    handler: Handler
) {
    if (!IAPV4Impl.isInitialized) {
        LoggerImpl.w("[HiveIAP] getProductInfo need market initialize. Try to internal marketConnect.")
        // Suspends until the connect callback arrives, and the result of that callback becomes the
        // value of result.
        val result: ResultAPI = suspendCancellableCoroutine { cont ->
            IAPV4Impl.marketConnect(object : IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
                    LoggerImpl.d("[HiveIAP] getProductInfo: internal marketConnect result: $result")
                    // This check stops a late or repeated callback from resuming a continuation
                    // that has already finished or been cancelled, which would throw.
                    if (cont.isActive) {
                        cont.resume(result) { }
                    }
                }
            })
        }

        // After a successful connect, control falls through to the market selection check below.
        if (result.isFailure()) {
            withContext(Dispatchers.Main) {
                listener.onIAPV4ProductInfo(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4NeedMarketConnect,
                        "[HiveIAP] getProductInfo need market initialize"
                    ),
                    null,
                    0
                )
            }
            return
        }
    }

    // Zero counts as no market chosen, so the selection UI is shown before any market is indexed.
    if (IAPV4Impl.selectedMarket == 0) {
        LoggerImpl.d("[HiveIAP] no selected market")
        IAPV4Impl.showMarketSelection(object : IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
                if (result.isSuccess()) {
                    handler.post {
                        (IAPV4Impl.markets[IAPV4Impl.selectedMarket] as BaseMarketAPI).getProductInfo(listener)
                    }
                } else {
                    LoggerImpl.e("[HiveIAP] getProductInfo showMarketSelection failed")
                    handler.post { listener.onIAPV4ProductInfo(result, null, 0) }
                }
            }
        })
        return
    }

    (IAPV4Impl.markets[IAPV4Impl.selectedMarket] as BaseMarketAPI).getProductInfo(listener)
}
