package com.galvivo.repayment

import com.galvivo.IAPV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.repayment.model.RepaymentItem
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.iapv4.RefundInfo
import com.prilerex.hiveprotocol.iapv4verify.VerifyRepayment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The two repayment requests: which refunds the account owes, and whether a new purchase repays
 * one of them. Both block an IO thread and return the typed answer.
 */
internal object RepaymentNetwork {

    suspend fun refundInfo(account: HiveLifecycle.HiveAccount): RefundInfo.RefundInfoResponse = withContext(Dispatchers.IO) {
        LoggerImpl.d("[RepaymentNetwork] refundInfo")
        // The blocking request() runs on the IO dispatcher; only its typed response is returned.
        Protocol<RefundInfo>().also { setAccount(it, account) }.request().response
    }

    /**
     * Sends the receipt of the purchase made for item; request_type 2 marks a receipt found by
     * restore, 1 a new purchase.
     */
    suspend fun verifyRepayment(
        account: HiveLifecycle.HiveAccount,
        item: RepaymentItem,
        receipt: IAPV4.IAPV4Receipt,
        isRestore: Boolean
    ): VerifyRepayment.VerifyRepaymentResponse = withContext(Dispatchers.IO) {
        LoggerImpl.d("[RepaymentNetwork] verifyRepayment: $item")
        // The account parameters go on first, then this request's own: market, receipt, price and
        // currency, the request type, receipt level, the wall-clock time in milliseconds when the
        // request is built, and the refund index of item.
        Protocol<VerifyRepayment>().also { setAccount(it, account) }
            .setParam(HiveKeys.KEY_market_id, item.marketId)
            .setParam(HiveKeys.KEY_hiveiap_receipt, receipt.hiveiapReceipt)
            .setParam(HiveKeys.KEY_price, receipt.product.price)
            .setParam(HiveKeys.KEY_currency, receipt.product.currency)
            .setParam(HiveKeys.KEY_request_type, if (isRestore) 2 else 1)
            .setParam(HiveKeys.KEY_receipt_level, receipt.receiptLevel)
            .setParam(HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
            .setParam(HiveKeys.KEY_refund_idx, item.refundIdx)
            .request().response
    }

    /**
     * The device and account parameters that both requests send.
     */
    private fun setAccount(protocol: Protocol<out ProtocolRequest>, account: HiveLifecycle.HiveAccount) {
        // When the account has no vid, its uid is sent as the vid.
        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
            .setParam(HiveKeys.KEY_appversion, Android.getAppVersion())
            .setParam(HiveKeys.KEY_did, account.did)
            .setParam(HiveKeys.KEY_country, Android.getCountry())
            .setParam(HiveKeys.KEY_vid_type, account.vidType)
            .setParam(HiveKeys.KEY_vid, account.vid ?: account.uid)
            .setParam(HiveKeys.KEY_uid, account.uid)
            .setParam(HiveKeys.KEY_vid_sessionkey, account.accessToken)
            .setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)
            .setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            .setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
            .setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
    }
}
