/*
 * Receives the store's consume reply, logs it, and resumes the waiting continuation with the
 * result and the purchase data, which may be null. On failure helper.handleErrorCode runs first,
 * but the failure still reaches the caller as a value rather than an exception.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.ConsumeListener
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConsumePurchaseListener(
    private val helper: OneStoreHelper,
    private val cont: CancellableContinuation<Pair<IapResult, PurchaseData?>>
) : ConsumeListener {
    override fun onConsumeResponse(result: IapResult, purchaseData: PurchaseData?) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper awaitConsumePurchase Result: ${result.responseCode} (${result.message})")
        if (result.isFailure) {
            val activity = helper.activity
            helper.handleErrorCode(activity, result)
            // Skips the resume if the continuation was cancelled or already resumed.
            if (cont.isActive) {
                cont.resume(Pair(result, purchaseData))
            }
        } else {
            if (cont.isActive) {
                cont.resume(Pair(result, purchaseData))
            }
        }
    }
}
