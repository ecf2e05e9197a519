/*
 * Receives the store's acknowledge reply, logs it, and resumes the waiting continuation with the
 * result and the purchase data. A failing result goes to helper.handleErrorCode first, but it
 * still reaches the caller as a value rather than an exception.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.AcknowledgeListener
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AcknowledgePurchaseListener(
    private val helper: OneStoreHelper,
    private val cont: CancellableContinuation<Pair<IapResult, PurchaseData?>>
) : AcknowledgeListener {
    override fun onAcknowledgeResponse(result: IapResult, purchaseData: PurchaseData?) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper awaitAcknowledgePurchase Result: ${result.responseCode} (${result.message})")
        if (result.isFailure) {
            val activity = helper.activity
            helper.handleErrorCode(activity, result)
            // isActive keeps this from resuming a continuation that was cancelled or already
            // resumed.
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
