/*
 * Connects the shared IAPV4 market interface to the Amazon Appstore, with every store request
 * going through AmazonStoreHelper and its results coming back in callbacks. marketConnect has to
 * run first, because it requests product data for all configured pids and caches each returned
 * product by SKU. The product-info calls read from that cache, and purchases are checked against
 * it. Purchase, restore and transactionFinish each read the current purchase updates before
 * acting, and they report back through IAPV4Impl. The isPurchasing flag and the product cache are
 * shared by every call, since the object is a single process-wide instance.
 */
package com.galvivo.iapv4.amazon

import android.app.Activity
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code.IAPV4CancelPayment
import com.galvivo.ResultAPI.Code.IAPV4EmptyParamMarketPID
import com.galvivo.ResultAPI.Code.IAPV4FailMarketConnect
import com.galvivo.ResultAPI.Code.IAPV4FinishMarketPidEmpty
import com.galvivo.ResultAPI.Code.IAPV4InProgressPurchasing
import com.galvivo.ResultAPI.Code.IAPV4NeedRestore
import com.galvivo.ResultAPI.Code.IAPV4ProductNotExistInIAPServer
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Because this is a Kotlin object, the cache and the purchasing flag below belong to one shared
 * instance, not to each caller.
 */
object Amazon : BaseMarketAPI() {
    private val amazonStoreHelper = AmazonStoreHelper()
    /**
     * Maps each SKU to its product. LinkedHashMap keeps insertion order, so the filtered lists
     * follow the order the store returned products. Entries are added or overwritten only in
     * marketConnect and are never removed here.
     */
    private val amazonStoreProducts: MutableMap<String, AmazonStoreProduct> = LinkedHashMap()
    /**
     * Rejects a second internalPurchase while one is outstanding. It is set just before the
     * owned-check query and cleared on both branches of that query's callback.
     */
    private var isPurchasing = false

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[Amazon] Amazon marketConnect")

        // Every result of marketConnect, success or failure, reports this single-entry list.
        val marketTypes = ArrayList<IAPV4Type>().apply {
            add(IAPV4Type.AMAZON_APPSTORE)
        }

        // If neither the consumable nor the subscription pid list has entries, connecting fails
        // without any store request.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] Amazon pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(ResultAPI.NETWORK, IAPV4FailMarketConnect, "[HiveIAP] Amazon pids is nothing"),
                marketTypes
            )
            return
        }

        // Both kinds of pid go into one request. For example, 2 consumable pids and 1 subscription
        // pid make a request for 3 SKUs.
        val pidList = ArrayList<String>().also {
            it.addAll(market.marketPidList)
            it.addAll(market.marketSubscriptionPidList)
        }
        LoggerImpl.i(null, "[HiveIAP] Amazon pid (${pidList.size} size) : $pidList")

        // isInitialized changes only inside this asynchronous callback, so it stays unchanged
        // until the store answers.
        amazonStoreHelper.getProductData(pidList) { productDataResponse ->
            if (productDataResponse.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                // If building an AmazonStoreProduct throws, the call is reported as a failed
                // connection. Products already stored before the exception stay in the cache.
                try {
                    LoggerImpl.i(null, "[HiveIAP] Amazon productData Size: ${productDataResponse.productData.size}")
                    // Requested SKUs that the store does not return never enter the cache, so
                    // later lookups for them find nothing.
                    for (product in productDataResponse.productData.values) {
                        val sku = product.sku
                        val amazonStoreProduct = AmazonStoreProduct(product)
                        LoggerImpl.d("[HiveIAP] Amazon AmazonStoreProduct: $amazonStoreProduct")
                        amazonStoreProducts[sku] = amazonStoreProduct
                    }
                    // A successful response with no products at all still counts as initialized.
                    isInitialized = true
                    listener.onIAPV4MarketInfo(ResultAPI(), marketTypes)
                } catch (e: Exception) {
                    isInitialized = false
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            IAPV4FailMarketConnect,
                            "Amazon response exception. $e"
                        ),
                        marketTypes
                    )
                }
            } else {
                // Any request status other than SUCCESSFUL marks the market uninitialized.
                isInitialized = false
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        IAPV4FailMarketConnect,
                        "Amazon response failed. ${productDataResponse.requestStatus}"
                    ),
                    marketTypes
                )
            }
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] Amazon getProductInfo")
        // Only CONSUMABLE products are listed here and only SUBSCRIPTION ones in
        // getSubscriptionProductInfo, so a product of any other type appears in neither list.
        val amazonStoreProductsList = ArrayList(
            amazonStoreProducts.values.filter {
                it.amazonProduct.productType == ProductType.CONSUMABLE
            }
        )
        internalProductInfo("Amazon", amazonStoreProductsList, listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] Amazon getSubscriptionProductInfo")
        val amazonStoreProductsList = ArrayList(
            amazonStoreProducts.values.filter {
                it.amazonProduct.productType == ProductType.SUBSCRIPTION
            }
        )
        internalSubscriptionProductInfo("Amazon", amazonStoreProductsList, listener)
    }

    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.d("[HiveIAP] Amazon purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    /**
     * oldMarketPid is not used; only marketPid reaches the purchase.
     */
    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        // subscription update 의 경우 purchase 와 동일하게 처리
        LoggerImpl.d("[HiveIAP] Amazon purchaseSubscriptionUpdate")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    private fun internalPurchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        // While a purchase is outstanding, the new request is answered at once with an in-progress
        // result, and the running purchase is left alone.
        if (isPurchasing) {
            val errorMsg = "[HiveIAP] Amazon purchase error: now Purchasing!"
            LoggerImpl.e(errorMsg)
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(ResultAPI.IN_PROGRESS, IAPV4InProgressPurchasing, errorMsg),
                null,
                listener
            )
            return
        }

        // Two lookups must both succeed: getProductInfo(marketPid) and the local cache. The cache
        // is consulted only when the first lookup found a product.
        val productInfo = getProductInfo(marketPid)
        val amazonStoreProduct = if (productInfo != null) {
            LoggerImpl.i("[HiveIAP] Amazon purchase marketPid: $marketPid")
            amazonStoreProducts[marketPid]
        } else {
            null
        }
        // A blank pid, an unknown pid or one missing from the cache all end in the same
        // invalid-param result below.
        if (marketPid.isNotBlank() && productInfo != null && amazonStoreProduct != null) {
            LoggerImpl.i("[HiveIAP] Amazon Purchasing")
            isPurchasing = true
            // Before buying, existing purchases are checked. If any receipt already has this SKU,
            // the purchase is not started and need-restore is reported instead.
            amazonStoreHelper.getPurchaseUpdates { _, amazonReceiptList ->
                if (amazonReceiptList.any { it.sku == marketPid }) {
                    // need restore
                    isPurchasing = false
                    IAPV4Impl.onPurchaseFinish(
                        ResultAPI(
                            ResultAPI.NEED_RESTORE,
                            IAPV4NeedRestore,
                            "[HiveIAP] Amazon need restore"
                        ),
                        null,
                        listener
                    )
                } else {
                    // The store's answer is mapped to a result, and a receipt is built only on
                    // success.
                    amazonStoreHelper.purchase(marketPid) { purchaseResponse ->
                        val result: ResultAPI
                        var receipt: AmazonReceipt? = null
                        when (purchaseResponse.requestStatus) {
                            PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                                // The product is looked up by the SKU on the store's receipt, not
                                // by the requested marketPid.
                                val succSku = purchaseResponse.receipt.sku
                                val iapV4Product = getProductInfo(succSku)
                                // The store may report success for a SKU that getProductInfo does
                                // not know. The result is then a failure with no receipt, even
                                // though the store completed the purchase.
                                if(iapV4Product == null) {
                                    result = ResultAPI(
                                        ResultAPI.RESPONSE_FAIL,
                                        IAPV4ProductNotExistInIAPServer,
                                        "[HiveIAP] Purchase success but product not exist in iap server."
                                    )
                                } else {
                                    result = ResultAPI()
                                    receipt = AmazonReceipt(
                                        iapV4Product,
                                        additionalInfo,
                                        purchaseResponse.userData,
                                        purchaseResponse.receipt
                                    )
                                }
                            }
                            // The store reporting the item as already owned maps to the same
                            // need-restore result as the pre-check above.
                            PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                                result = ResultAPI(ResultAPI.NEED_RESTORE, IAPV4NeedRestore, "[HiveIAP] Amazon need restore")
                            }
                            else -> {
                                // Every other status, not only a user cancel, is reported as a
                                // canceled payment.
                                result = ResultAPI(
                                    ResultAPI.CANCELED,
                                    IAPV4CancelPayment,
                                    "[HiveIAP] Amazon purchase canceled. ${purchaseResponse.requestStatus}"
                                )
                            }
                        }
                        // The flag is cleared before the listener is notified, so a new purchase
                        // started from within onPurchaseFinish is not rejected.
                        isPurchasing = false
                        IAPV4Impl.onPurchaseFinish(result, receipt, listener)
                    }
                }
            }
        } else {
            // The detailed line with pid and lookup values goes to wL, and only the generic
            // message goes to wR.
            val errorMsg = "[HiveIAP] Amazon purchase error: need product info for market pid: "
            LoggerImpl.wL("$errorMsg$marketPid, $productInfo, $amazonStoreProduct")
            LoggerImpl.wR(errorMsg)

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    IAPV4EmptyParamMarketPID,
                    "[HiveIAP] Amazon purchase error: need product info for market pid"
                ),
                null,
                listener
            )
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] Amazon restore")
        // Restoring consumables and restoring subscriptions share one path that differs only in
        // the product type it keeps.
        internalRestore(ProductType.CONSUMABLE, listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] Amazon restoreSubscription")
        internalRestore(ProductType.SUBSCRIPTION, listener)
    }

    private fun internalRestore(productType: ProductType, listener: IAPV4RestoreListener) {
        // Each restore queries the store's purchase updates fresh; nothing from earlier queries is
        // reused.
        amazonStoreHelper.getPurchaseUpdates { response, amazonReceiptList ->
            val restoreResult: ResultAPI
            val restoreReceipt: ArrayList<IAPV4Receipt>?

            if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                restoreReceipt = ArrayList()
                // When the store returns no receipts, the result is not-owned together with an
                // empty, non-null list.
                if (amazonReceiptList.isEmpty()) {
                    restoreResult = ResultAPI(
                        ResultAPI.RESTORE_NOT_OWNED,
                        ResultAPI.Code.IAPV4NothingToRestore
                    )
                } else {
                    for (amazonReceipt in amazonReceiptList) {
                        // Receipts of the other product type are skipped, and so are receipts
                        // whose SKU getProductInfo cannot resolve.
                        if (amazonReceipt.productType == productType) {
                            val product = getProductInfo(amazonReceipt.sku) ?: continue

                            // Restored receipts carry an empty string as additionalInfo, whereas
                            // transactionFinish passes null.
                            val receipt = AmazonReceipt(
                                product,
                                "",
                                response.userData,
                                amazonReceipt
                            )
                            restoreReceipt.add(receipt)
                        }
                    }

                    // If every receipt was filtered out, for example 3 subscription receipts
                    // during a consumable restore, the result is not-owned rather than success.
                    if (restoreReceipt.isNotEmpty()) {
                        restoreResult = ResultAPI()
                    } else {
                        restoreResult = ResultAPI(
                            ResultAPI.RESTORE_NOT_OWNED,
                            ResultAPI.Code.IAPV4NothingToRestore
                        )
                    }
                }
            } else {
                // A failed query passes a null receipt list, which is distinct from the empty list
                // of the not-owned cases.
                restoreResult = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailToRestore,
                    "[HiveIAP] Amazon restore failed. ${response.requestStatus}"
                )
                restoreReceipt = null
            }
            IAPV4Impl.onRestoreFinish(restoreResult, restoreReceipt, listener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] Amazon transactionFinish : $marketPid")
        // The owned receipts are re-read so the receipt to fulfil is found by SKU at the moment of
        // finishing.
        amazonStoreHelper.getPurchaseUpdates { _, amazonReceiptList ->
            val result: ResultAPI
            var receipt: AmazonReceipt? = null
            // If several receipts share the SKU, only the first one is fulfilled per call.
            val receiptToConsume = amazonReceiptList.filter { it.sku == marketPid }
            if (receiptToConsume.isNotEmpty()) {
                // Success is set right after notifyFulfillment is called; this code does not wait
                // for or check any reply to that call.
                amazonStoreHelper.notifyFulfillment(receiptToConsume[0].receiptId)
                result = ResultAPI()
                // If the product is unknown, the result is still success, but the receipt is null.
                val product = getProductInfo(marketPid)
                if (product != null) {
                    receipt = AmazonReceipt(
                        product,
                        null,
                        UserDataBuilder().apply {
                            setUserId(amazonStoreHelper.currentAmazonUserId)
                            setMarketplace(amazonStoreHelper.currentMarketPlace)
                        }.build(),
                        receiptToConsume[0]
                    )
                }
            } else {
                // No owned receipt with this SKU means nothing is fulfilled, and a failure is
                // reported.
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL, IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] Amazon transactionFinish - not owned purchase item : $marketPid"
                )
            }
            IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
        }
    }

    /**
     * On resume, the base class runs before the helper is resumed. On pause the order is reversed,
     * with the helper paused before the base class.
     */
    public override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d("[HiveIAP] Amazon resume")
        amazonStoreHelper.onResume()
    }

    public override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] Amazon pause")
        amazonStoreHelper.onPause()
        super.onPause(activity)
    }
}
