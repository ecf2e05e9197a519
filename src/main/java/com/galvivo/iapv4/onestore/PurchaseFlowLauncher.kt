/*
 * Starts a OneStore purchase and routes its outcome to a caller callback. If the launch call
 * succeeds, the callback is parked on the helper as purchaseListener for the later purchase
 * update. If the launch fails or throws, the callback is invoked at once with no purchase data.
 */
package com.galvivo.iapv4.onestore

import android.app.Activity
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.galvivo.analytics.logger.LoggerImpl

internal class PurchaseFlowLauncher(
    private val helper: OneStoreHelper,
    private val activity: Activity,
    private val params: PurchaseFlowParams,
    private val listener: (IapResult, PurchaseData?) -> Unit
) {
    suspend fun launch() {
        try {
            val result = helper.getPurchaseClient().launchPurchaseFlow(activity, params)
            LoggerImpl.d("HiveIAP] OneStoreHelper purchaseFlow launchPurchaseFlow Result: ${result.responseCode} (${result.message})")
            if (result.isSuccess) {
                // The callback is stored rather than invoked here; PurchaseResultHandler later
                // delivers the final result through it and then clears it.
                helper.purchaseListener = listener
            } else {
                helper.handleErrorCode(activity, result)
                listener.invoke(result, null)
            }
        } catch (e: Throwable) {
            LoggerImpl.e("[HiveIAP] OneStoreHelper purchaseFlow launchPurchaseFlow exception: ${e}")
            // An exception becomes a built result with response code 3, so the callback still
            // receives an IapResult.
            val result = IapResult.newBuilder()
                .setResponseCode(3)
                .setMessage("OneStoreHelper purchaseFlow launchPurchaseFlow exception")
                .build()
            listener.invoke(result, null)
        }
    }
}
