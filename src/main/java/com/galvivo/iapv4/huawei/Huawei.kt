package com.galvivo.iapv4.huawei

import android.app.Activity
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import org.json.JSONObject

/**
 * Huawei AppGallery market on the HMS IAP client. Consumables (price type 0) are consumed when
 * their transaction is finished; subscriptions (price type 2) stay owned.
 */
internal object Huawei : BaseMarketAPI() {
    private const val CONSUMABLE = 0
    private const val SUBSCRIPTION = 2

    /**
     * The client is created on first use with the activity current then, and keeps it afterwards.
     */
    private val iapClient: IapClient by lazy { IapClient.getInstance(HiveActivity.getRecentActivity()) }
    private val huaweiProducts = hashMapOf<String, HuaweiStoreProduct>()
    /**
     * These flags are checked under Synchronized but cleared inside store callbacks, before each
     * listener runs.
     */
    private var isPurchasing = false
    private var isRestoring = false

    init {
        LoggerImpl.d("[HiveIAP] create Huawei")
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] Huawei destroy")
        // Clearing the flags here keeps a callback lost with the activity from blocking later
        // purchases and restores.
        isPurchasing = false
        isRestoring = false
        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] Huawei marketConnect")
        val iapTypeList = arrayListOf(market.iapType)

        // With no pids of either kind, the store is not contacted and the connect fails at once.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] Huawei pids is nothing.")
            setInitialized(false)
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, Code.IAPV4FailMarketConnect, "[HiveIAP] Huawei pids is nothing"), iapTypeList)
            return
        }

        fun finish(result: ResultAPI) {
            LoggerImpl.i("[HiveIAP] Huawei marketConnect: $result")
            // Initialized state is set before the listener runs, so the listener sees it.
            setInitialized(result.isSuccess())
            listener.onIAPV4MarketInfo(result, iapTypeList)
        }

        iapClient.isEnvReady { status, _ ->
            if (status != IapClient.ORDER_STATE_SUCCESS) {
                return@isEnvReady finish(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4FailMarketConnect, "[HiveIAP] Huawei environment is not ready: $status"))
            }
            // Consumables first, then subscriptions; either query failing fails the connect.
            iapClient.obtainProductInfo(CONSUMABLE, market.marketPidList) { inappStatus, inapp ->
                iapClient.obtainProductInfo(SUBSCRIPTION, market.marketSubscriptionPidList) { subsStatus, subs ->
                    if (inappStatus != IapClient.ORDER_STATE_SUCCESS || subsStatus != IapClient.ORDER_STATE_SUCCESS) {
                        return@obtainProductInfo finish(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4FailMarketConnect, "[HiveIAP] Huawei query product info error: $inappStatus, $subsStatus"))
                    }
                    (inapp.orEmpty() + subs.orEmpty()).forEach { huaweiProducts[it.productId] = HuaweiStoreProduct(it) }
                    // Both queries can succeed yet return nothing. That still fails the connect.
                    finish(if (huaweiProducts.isEmpty()) ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4FailMarketConnect, "[HiveIAP] Huawei product info is all empty")
                           else ResultAPI(ResultAPI.SUCCESS, Code.Success, "[HiveIAP] Huawei success"))
                }
            }
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] Huawei productInfo")
        // Every product that is not a subscription counts here, whatever its other price type.
        internalProductInfo("Huawei", ArrayList(huaweiProducts.values.filter { it.huaweiProduct.priceType != SUBSCRIPTION }), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] Huawei getSubscriptionProductInfo")
        internalSubscriptionProductInfo("Huawei", ArrayList(huaweiProducts.values.filter { it.huaweiProduct.priceType == SUBSCRIPTION }), listener)
    }

    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] Huawei purchase: $marketPid")
        // When both flags are set, purchasing is the code reported.
        if (isPurchasing || isRestoring) {
            val code = if (isPurchasing) Code.IAPV4InProgressPurchasing else Code.IAPV4InProgressRestoring
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, code, "[HiveIAP] Huawei purchase error: in progress"), null, listener)
            return
        }
        val productInfo = getProductInfo(marketPid)
        val product = huaweiProducts[marketPid]
        // A purchase needs both the shared product info and the product loaded by marketConnect.
        if (marketPid.isBlank() || productInfo == null || product == null) {
            LoggerImpl.w("[HiveIAP] Huawei purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.IAPV4EmptyParamMarketPID, "[HiveIAP] Huawei purchase error: need product info for market pid"), null, listener)
            return
        }

        // The flag is set before the async call and cleared in its callback before the listener,
        // so the listener may start another purchase.
        isPurchasing = true
        iapClient.createPurchase(product.huaweiProduct.priceType, marketPid, additionalInfo) { status, info ->
            val message = "[HiveIAP] Huawei purchase: $status"
            LoggerImpl.i(message)
            val result = when (status) {
                IapClient.ORDER_STATE_SUCCESS -> ResultAPI(ResultAPI.SUCCESS, Code.Success, message)
                IapClient.ORDER_STATE_CANCEL -> ResultAPI(ResultAPI.CANCELED, Code.IAPV4CancelPayment, message)
                // Owning the item already is reported as needing a restore, not as a failure.
                IapClient.ORDER_PRODUCT_OWNED -> ResultAPI(ResultAPI.NEED_RESTORE, Code.IAPV4NeedRestore, message)
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4FailPayment, message)
            }
            // A success with no purchase info still reports success, with a null receipt.
            val receipt = if (result.isSuccess() && info != null) receipt(productInfo, info) else null
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(result, receipt, listener)
        }
    }

    /**
     * A subscription change is bought like a new subscription; the store replaces the old one in
     * its group.
     */
    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) =
        purchase(marketPid, additionalInfo, listener)

    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener) = internalRestore(CONSUMABLE, listener)

    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) = internalRestore(SUBSCRIPTION, listener)

    private fun internalRestore(priceType: Int, listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] Huawei restore: $priceType")
        if (isPurchasing || isRestoring) {
            val code = if (isPurchasing) Code.IAPV4InProgressPurchasing else Code.IAPV4InProgressRestoring
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, code, "[HiveIAP] Huawei restore error: in progress"), null, listener)
            return
        }
        isRestoring = true
        iapClient.obtainOwnedPurchases(priceType) { status, owned ->
            val receipts = arrayListOf<IAPV4.IAPV4Receipt>()
            // A purchase whose product was not loaded by marketConnect is logged and dropped.
            owned?.forEach { info ->
                val productId = JSONObject(info.inAppPurchaseData).optString("productId")
                val productInfo = getProductInfo(productId)
                if (productInfo != null) receipts.add(receipt(productInfo, info))
                else LoggerImpl.e("[HiveIAP] Huawei restored but unknown product: $productId")
            }
            val result = when {
                // A failed status wins over any receipts built above, and receipts are passed only
                // on success.
                status != IapClient.ORDER_STATE_SUCCESS -> ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4FailToRestore, "[HiveIAP] Huawei restore failed: $status")
                receipts.isEmpty() -> ResultAPI(ResultAPI.RESTORE_NOT_OWNED, Code.IAPV4NothingToRestore, "[HiveIAP] Huawei restore not owned")
                else -> ResultAPI(ResultAPI.SUCCESS, Code.Success, "[HiveIAP] Huawei restore owned: ${receipts.size}")
            }
            isRestoring = false
            IAPV4Impl.onRestoreFinish(result, if (result.isSuccess()) receipts else null, listener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] Huawei transactionFinish : $marketPid")
        val product = huaweiProducts[marketPid]
        val productInfo = getProductInfo(marketPid)
        if (product == null || productInfo == null) {
            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4FinishMarketPidEmpty, "[HiveIAP] Huawei transactionFinish - unknown product : $marketPid"), marketPid, null, listener)
            return
        }
        val priceType = product.huaweiProduct.priceType
        // The query status is ignored. A failed query with no list is reported as not owned.
        iapClient.obtainOwnedPurchases(priceType) { _, owned ->
            val info = owned?.find { JSONObject(it.inAppPurchaseData).optString("productId") == marketPid }
            if (info == null) {
                val message = "[HiveIAP] Huawei transactionFinish - not owned purchase item : $marketPid"
                return@obtainOwnedPurchases IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.NOT_OWNED, Code.IAPV4FinishMarketPidEmpty, message), marketPid, null, listener)
            }
            if (priceType == SUBSCRIPTION) {
                // Subscriptions are not consumed. Finishing one returns its receipt with success.
                return@obtainOwnedPurchases IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, receipt(productInfo, info), listener)
            }
            // Consumables are consumed by the purchaseToken from their purchase data.
            iapClient.consumeOwnedPurchase(JSONObject(info.inAppPurchaseData).optString("purchaseToken")) { status, _ ->
                val result = if (status == IapClient.ORDER_STATE_SUCCESS) ResultAPI()
                             else ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4ResponseError, "[HiveIAP] Huawei transactionFinish consume failed: $status")
                IAPV4Impl.onTransactionFinish(result, marketPid, if (result.isSuccess()) receipt(productInfo, info) else null, listener)
            }
        }
    }

    private fun receipt(productInfo: IAPV4.IAPV4Product, info: PurchaseResultInfo) =
        HuaweiReceipt(market.iapType, productInfo, info.inAppPurchaseData, info.inAppDataSignature, null, null)
}
