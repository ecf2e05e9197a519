/*
 * Turns a purchase-history query callback into a suspended result. It picks the first history
 * record whose first product id equals productId and rebuilds that record as a Purchase from its
 * original JSON and signature. It yields null when no record matches or the list is null.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FindPurchaseHistoryListener(
    private val productId: String,
    private val productType: String,
    private val cont: CancellableContinuation<Purchase?>,
) : PurchaseHistoryResponseListener {

    override fun onPurchaseHistoryResponse(
        billingResult: BillingResult,
        purchasesHistoryList: MutableList<PurchaseHistoryRecord>?,
    ) {
        // Only each record's first product is compared, so a record that lists productId in a
        // later position is not matched. The billing result code is not checked here.
        val targetRecord = purchasesHistoryList?.firstOrNull { it.products.get(0) == productId }
        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchaseHistoryAsync $productType type: (${targetRecord?.products?.get(0)})\n    ${targetRecord?.originalJson}")

        if (cont.isActive) {
            cont.resume(targetRecord?.let {
                Purchase(
                    it.originalJson,
                    it.signature,
                )
            })
        }
    }
}
