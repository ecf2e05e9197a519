/*
 * Receives the purchase-query reply and resumes the waiting continuation with the result and the
 * purchase list, which may be null. Failures go to helper.handleErrorCode first and are still
 * returned as a value, so callers must check the result themselves.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchasesListener
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class QueryPurchasesListener(
    private val helper: OneStoreHelper,
    private val cont: CancellableContinuation<Pair<IapResult, List<PurchaseData>?>>
) : PurchasesListener {
    override fun onPurchasesResponse(result: IapResult, purchaseDataList: List<PurchaseData>?) {
        LoggerImpl.d("[HiveIAP] OneStoreHelper queryPurchases Result: ${result.responseCode} (${result.message})")
        if (result.isFailure) {
            val activity = helper.activity
            helper.handleErrorCode(activity, result)
            // isActive prevents a second resume, or a resume after cancellation.
            if (cont.isActive) {
                cont.resume(Pair(result, purchaseDataList))
            }
        } else {
            if (cont.isActive) {
                cont.resume(Pair(result, purchaseDataList))
            }
        }
    }
}
