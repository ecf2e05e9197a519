/*
 * Asks the helper's purchase client for purchases of the given product type.
 * QueryPurchasesListener later resumes the continuation with the result and the list.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import kotlinx.coroutines.CancellableContinuation

internal class QueryPurchasesAction(
    private val helper: OneStoreHelper,
    private val productType: String,
    private val cont: CancellableContinuation<Pair<IapResult, List<PurchaseData>?>>
) {
    fun run() {
        helper.getPurchaseClient().queryPurchasesAsync(productType, QueryPurchasesListener(helper, cont))
    }
}
