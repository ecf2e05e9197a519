/*
 * Builds an acknowledge request for one purchase and starts it asynchronously on the helper's
 * purchase client. run returns at once, and AcknowledgePurchaseListener later resumes the supplied
 * continuation with the store's reply.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import kotlinx.coroutines.CancellableContinuation

internal class AcknowledgePurchaseAction(
    private val purchaseData: PurchaseData,
    private val helper: OneStoreHelper,
    private val cont: CancellableContinuation<Pair<IapResult, PurchaseData?>>
) {
    fun run() {
        val param = AcknowledgeParams.newBuilder()
            .setPurchaseData(purchaseData)
            .build()
        helper.getPurchaseClient().acknowledgeAsync(param, AcknowledgePurchaseListener(helper, cont))
    }
}
