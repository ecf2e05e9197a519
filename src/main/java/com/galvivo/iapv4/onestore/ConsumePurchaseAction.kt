/*
 * Builds a consume request for one purchase and starts it asynchronously on the helper's purchase
 * client. run returns at once, and ConsumePurchaseListener resumes the continuation with the
 * reply.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import kotlinx.coroutines.CancellableContinuation

internal class ConsumePurchaseAction(
    private val purchaseData: PurchaseData,
    private val helper: OneStoreHelper,
    private val cont: CancellableContinuation<Pair<IapResult, PurchaseData?>>
) {
    fun run() {
        val param = ConsumeParams.newBuilder()
            .setPurchaseData(purchaseData)
            .build()
        helper.getPurchaseClient().consumeAsync(param, ConsumePurchaseListener(helper, cont))
    }
}
