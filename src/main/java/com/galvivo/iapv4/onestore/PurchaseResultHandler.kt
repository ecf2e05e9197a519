/*
 * Delivers a purchase update to the callback PurchaseFlowLauncher left on the helper. Failures
 * pass through the helper's error handling first. The stored callback, if any, then runs on the
 * helper's main dispatcher and is cleared, so one launch gets one delivery.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.withContext

// 구매 결과 처리 헬퍼 (OneStore 결과를 앱에 전달)
internal class PurchaseResultHandler(
    private val iapResult: IapResult,
    private val helper: OneStoreHelper,
    private val purchaseDataList: List<PurchaseData>?
) {
    suspend fun handle() {
        LoggerImpl.i("[HiveIAP] OneStoreHelper iapResult: ${iapResult.responseCode} (${iapResult.message})")
        if (iapResult.isFailure) {
            helper.handleErrorCode(helper.activity, iapResult)
        }
        val listener = helper.purchaseListener
        // With no stored listener, the update is only logged and error-handled.
        listener?.let { l ->
            withContext(helper.mainDispatcher) {
                if (iapResult.isSuccess && purchaseDataList != null) {
                    purchaseDataList.forEach { pd ->
                        LoggerImpl.iL("[HiveIAP] OneStoreHelper Purchase State Updated ${pd}")
                        LoggerImpl.iR("[HiveIAP] OneStoreHelper Purchase State Updated ")
                    }
                    // Only the first purchase reaches the callback; the others are just logged
                    // above.
                    l.invoke(iapResult, purchaseDataList.first())
                } else {
                    l.invoke(iapResult, null)
                }
                // The listener is cleared inside the dispatcher block, so a later update without a
                // new launch finds no listener.
                helper.purchaseListener = null
            }
        }
    }
}
