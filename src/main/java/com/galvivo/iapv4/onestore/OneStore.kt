package com.galvivo.iapv4.onestore

import android.app.Activity
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ONE store market on the store's PurchaseClient API (through OneStoreHelper). In-app products are
 * consumed and subscriptions ("auto") acknowledged when their transaction is finished.
 */
internal object OneStore : BaseMarketAPI() {
    /**
     * ONE store product type strings, compared with productDetail.type to tell in-app products
     * from subscriptions.
     */
    private const val INAPP = "inapp"
    private const val AUTO = "auto"

    // ONE store response codes read here
    private const val RESULT_USER_CANCELED = 1
    private const val RESULT_ITEM_ALREADY_OWNED = 7
    private const val RESULT_ITEM_NOT_OWNED = 8
    private const val RESULT_NEED_LOGIN = 10

    /**
     * Null until the first marketConnect that has pids. Purchase, restore and transactionFinish
     * fail while it is null.
     */
    private var helper: OneStoreHelper? = null
    /**
     * Keyed by productId. A reconnect overwrites entries, and nothing removes them.
     */
    private val oneStoreProducts = hashMapOf<String, OneStoreProduct>()
    /**
     * A purchase and a restore each block the other, and a second one of the same kind.
     */
    private var isPurchasing = false
    private var isRestoring = false

    init {
        LoggerImpl.d("[HiveIAP] create OneStore")
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        helper?.onResume()
    }

    override fun onPause(activity: Activity) {
        helper?.onPause()
        super.onPause(activity)
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] OneStore destroy")
        setInitialized(false)
        isPurchasing = false
        isRestoring = false
        helper?.onDestroy()
        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] OneStore marketConnect")
        val iapTypeList = arrayListOf(IAPV4.IAPV4Type.ONESTORE)

        // Fails before a helper is created, so an earlier helper stays in place.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] OneStore pids is nothing.")
            setInitialized(false)
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, Code.IAPV4FailMarketConnect, "[HiveIAP] OneStore pids is nothing"), iapTypeList)
            return
        }

        // A new helper per connect, since the license key comes with the market data.
        val oneStoreHelper = OneStoreHelper(HiveActivity.getRecentActivity(), market.licenseKey)
        helper = oneStoreHelper

        // Connection and queries run on IO; only the listener is switched to Main.
        CoroutineScope(Dispatchers.IO).launch {
            val result = if (!oneStoreHelper.awaitStartConnection()) {
                ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4OneStoreError, "[HiveIAP] OneStore connection failed")
            } else {
                // An empty pid list skips its query and gives an empty list. A null from a query
                // means that query failed.
                val inapp = if (market.marketPidList.isEmpty()) emptyList() else oneStoreHelper.awaitQueryConsumableProductDetails(market.marketPidList)
                val subs = if (market.marketSubscriptionPidList.isEmpty()) emptyList() else oneStoreHelper.awaitQuerySubsProductDetails(market.marketSubscriptionPidList)
                if (inapp == null || subs == null) {
                    ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4OneStoreResponseError, "[HiveIAP] OneStore query product detail error")
                } else {
                    // Products from an earlier connect stay in the map, as in the other markets.
                    (inapp + subs).forEach { oneStoreProducts[it.productId] = OneStoreProduct(it) }
                    // Empty only when this query returned nothing and no earlier connect left
                    // products.
                    if (oneStoreProducts.isEmpty()) {
                        ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4OneStoreProductNotExist, "[HiveIAP] OneStore query product detail is all empty")
                    } else {
                        ResultAPI(ResultAPI.SUCCESS, Code.Success, "[HiveIAP] OneStore success")
                    }
                }
            }
            LoggerImpl.i("[HiveIAP] OneStore marketConnect: $result")
            setInitialized(result.isSuccess())
            withContext(Dispatchers.Main) { listener.onIAPV4MarketInfo(result, iapTypeList) }
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] OneStore productInfo")
        // One map holds both kinds; the type filter splits in-app from subscription products.
        internalProductInfo("OneStore", ArrayList(oneStoreProducts.values.filter { it.productDetail.type == INAPP }), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] OneStore getSubscriptionProductInfo")
        internalSubscriptionProductInfo("OneStore", ArrayList(oneStoreProducts.values.filter { it.productDetail.type == AUTO }), listener)
    }

    /**
     * Synchronized so concurrent callers cannot both pass the flag checks before isPurchasing is
     * set.
     */
    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        internalPurchase(marketPid, null, additionalInfo, listener)
    }

    @Synchronized
    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        internalPurchase(marketPid, oldMarketPid, additionalInfo, listener)
    }

    private fun internalPurchase(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] OneStore purchase: $marketPid / $oldMarketPid")
        // When both flags are set, IAPV4InProgressPurchasing is reported.
        if (isPurchasing || isRestoring) {
            val code = if (isPurchasing) Code.IAPV4InProgressPurchasing else Code.IAPV4InProgressRestoring
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, code, "[HiveIAP] OneStore purchase error: in progress"), null, listener)
            return
        }

        // Both the product info and the ONE store detail must exist for the pid.
        val productInfo = getProductInfo(marketPid)
        val productDetail = oneStoreProducts[marketPid]?.productDetail
        // Captured once, so the flow and its receipt keep using this helper even if a reconnect
        // replaces the field.
        val oneStoreHelper = helper
        if (marketPid.isBlank() || productInfo == null || productDetail == null || oneStoreHelper == null) {
            LoggerImpl.w("[HiveIAP] OneStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.IAPV4EmptyParamMarketPID, "[HiveIAP] OneStore purchase error: need product info for market pid"), null, listener)
            return
        }

        isPurchasing = true
        oneStoreHelper.purchaseFlow(
            HiveActivity.getRecentActivity(), productDetail, oldMarketPid, additionalInfo,
            IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.getAccount())
        ) { iapResult, purchaseData ->
            val result = purchaseResult(iapResult, purchaseData)
            val receipt = if (result.isSuccess() && purchaseData != null) OneStoreReceipt(productInfo, purchaseData, oneStoreHelper.storeCode) else null
            // Cleared before the listener runs, so the listener can start another purchase.
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(result, receipt, listener)
        }
    }

    private fun purchaseResult(iapResult: IapResult, purchaseData: PurchaseData?): ResultAPI {
        val message = "[HiveIAP] OneStore purchase: ${iapResult.responseCode} (${iapResult.message})"
        LoggerImpl.i(message)
        return when {
            // A success response without purchase data falls through to the code checks below.
            iapResult.isSuccess && purchaseData != null -> ResultAPI(ResultAPI.SUCCESS, Code.Success, message)
            iapResult.responseCode == RESULT_USER_CANCELED -> ResultAPI(ResultAPI.CANCELED, Code.IAPV4OneStoreCancelPayment, message)
            // An already owned product is reported as NEED_RESTORE.
            iapResult.responseCode == RESULT_ITEM_ALREADY_OWNED -> ResultAPI(ResultAPI.NEED_RESTORE, Code.IAPV4OneStoreNeedRestore, message)
            iapResult.responseCode == RESULT_NEED_LOGIN -> ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4OneStoreNeedSignIn, message)
            else -> ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4OneStoreFailPayment, message)
        }
    }

    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener) = internalRestore(INAPP, listener)

    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) = internalRestore(AUTO, listener)

    private fun internalRestore(productType: String, listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] OneStore $productType restore")
        val oneStoreHelper = helper
        // A missing helper gets the same IN_PROGRESS result.
        if (isPurchasing || isRestoring || oneStoreHelper == null) {
            val code = if (isPurchasing) Code.IAPV4InProgressPurchasing else Code.IAPV4InProgressRestoring
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, code, "[HiveIAP] OneStore restore error: in progress"), null, listener)
            return
        }

        isRestoring = true
        CoroutineScope(Dispatchers.IO).launch {
            // Null purchases add no receipts.
            val (iapResult, purchases) = oneStoreHelper.awaitQueryPurchases(productType)
            val receipts = arrayListOf<IAPV4.IAPV4Receipt>()
            // A purchase whose product was not loaded by marketConnect is logged and dropped.
            purchases?.forEach { purchase ->
                val productInfo = getProductInfo(purchase.productId)
                if (productInfo != null) receipts.add(OneStoreReceipt(productInfo, purchase, oneStoreHelper.storeCode))
                else LoggerImpl.e("[HiveIAP] OneStore $productType restored but unknown product: ${purchase.productId}")
            }
            // A failed query wins over any receipts, and receipts go out only with a success
            // result.
            val result = when {
                iapResult.isFailure -> ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4FailToRestore, "[HiveIAP] OneStore $productType restore failed: ${iapResult.responseCode} (${iapResult.message})")
                receipts.isEmpty() -> ResultAPI(ResultAPI.RESTORE_NOT_OWNED, Code.IAPV4OneStoreNothingToRestore, "[HiveIAP] OneStore $productType restore not owned")
                else -> ResultAPI(ResultAPI.SUCCESS, Code.Success, "[HiveIAP] OneStore $productType restore owned: ${receipts.size}")
            }
            // The listener is called on the IO thread here, not on Main.
            isRestoring = false
            IAPV4Impl.onRestoreFinish(result, if (result.isSuccess()) receipts else null, listener)
        }
    }

    // In-app products are consumed, subscriptions acknowledged.
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] OneStore transactionFinish : $marketPid")
        val oneStoreHelper = helper
        // The stored detail supplies the type that decides between consume and acknowledge.
        val product = oneStoreProducts[marketPid]
        val productInfo = getProductInfo(marketPid)
        if (oneStoreHelper == null || product == null || productInfo == null) {
            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4OneStoreFinishFail, "[HiveIAP] OneStore transactionFinish - unknown product : $marketPid"), marketPid, null, listener)
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val (iapResult, purchase) = if (product.productDetail.type == AUTO) oneStoreHelper.awaitAcknowledgePurchase(marketPid)
                                        else oneStoreHelper.awaitConsumePurchase(marketPid)
            val message = "[HiveIAP] OneStore transactionFinish : ${iapResult.responseCode} (${iapResult.message})"
            val result = when {
                iapResult.isSuccess -> ResultAPI(ResultAPI.SUCCESS, Code.Success, message)
                // Not owned is reported as NOT_OWNED; all other failures as RESPONSE_FAIL.
                iapResult.responseCode == RESULT_ITEM_NOT_OWNED -> ResultAPI(ResultAPI.NOT_OWNED, Code.IAPV4OneStoreFinishFail, message)
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4OneStoreFinishFail, message)
            }
            // A receipt goes out only when the store succeeded and returned the purchase.
            val receipt = if (iapResult.isSuccess && purchase != null) OneStoreReceipt(productInfo, purchase, oneStoreHelper.storeCode) else null
            IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
        }
    }
}
