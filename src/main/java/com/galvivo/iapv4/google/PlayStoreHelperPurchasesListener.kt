/*
 * Turns the billing library's purchases-query callback into a result for a suspended coroutine.
 * The continuation always receives the BillingResult, so the caller keeps the response code. The
 * purchase list comes with it on OK, and null takes its place otherwise.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.galvivo.analytics.logger.LoggerImpl
import kotlin.Pair
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** 구매 정보 요청 */
internal class PlayStoreHelperPurchasesListener(private val cont: CancellableContinuation<Pair<BillingResult, List<Purchase>?>>): PurchasesResponseListener {
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchaseList: MutableList<Purchase>) {
        LoggerImpl.d("HiveIAP] PlayStoreHelper queryPurchasesAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (cont.isActive) cont.resume(Pair(billingResult, purchaseList))

        }
        else {
            // A null list marks failure. An OK response with no purchases still passes the
            // library's list, which may be empty.
            if (cont.isActive) cont.resume(Pair(billingResult, null))
        }
    }
}
