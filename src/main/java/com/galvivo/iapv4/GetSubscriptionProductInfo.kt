/*
 * Fetches subscription product info for the given listener. If the IAP layer is not initialized,
 * it first suspends on an internal market connect, and on failure it reports to the listener on
 * the main dispatcher and stops. Otherwise it shows market selection or delegates to the selected
 * market.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal suspend fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener, handler: Handler) {
    if (IAPV4Impl.isInitialized.not()) {
        LoggerImpl.w("[HiveIAP] getSubscriptionProductInfo need market initialize. Try to internal marketConnect.")
        // Suspends until SubscriptionMarketConnectResultListener resumes the continuation with the
        // connect result.
        val result = suspendCancellableCoroutine<ResultAPI> { con -> IAPV4Impl.marketConnect(marketConnectResult(con)) }
        if (result.isFailure()) {
            withContext(Dispatchers.Main) {
                failureNotice(listener)
            }
            return
        }
    }

    // Zero means no market is chosen yet, so selection goes through SubscriptionMarketInfoListener
    // with the same handler and listener.
    if (IAPV4Impl.selectedMarket == 0) {
        LoggerImpl.d("[HiveIAP] no selected market")
        IAPV4Impl.showMarketSelection(marketSelection(handler, listener))
    } else {
        IAPV4Impl.markets[IAPV4Impl.selectedMarket]?.getSubscriptionProductInfo(listener) ?: throw NullPointerException()
    }
}

private fun marketConnectResult(cont: CancellableContinuation<ResultAPI>) = SubscriptionMarketConnectResultListener(cont)

private fun failureNotice(listener: IAPV4.IAPV4ProductInfoListener) = reportSubscriptionProductInfoNotInitialized(listener)

private fun marketSelection(handler: Handler, listener: IAPV4.IAPV4ProductInfoListener) = SubscriptionMarketInfoListener(handler, listener)
