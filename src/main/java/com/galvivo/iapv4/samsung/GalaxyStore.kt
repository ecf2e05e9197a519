/*
 * Adapts the Galaxy Store purchase helper to the BaseMarketAPI contract. marketConnect fills a map
 * of store products keyed by item id, and the product info, purchase, restore and
 * transaction-finish paths later read from that map. Purchase and restore each use a busy flag so
 * that only one of each runs at a time. The flag is set just before the helper call and cleared
 * inside its callback, before the result is passed on through IAPV4Impl. Store error codes are
 * turned into ResultAPI categories, and receipts are built only for item ids that getProductInfo
 * can resolve.
 */
package com.galvivo.iapv4.samsung

import android.app.Activity
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

/**
 * As a singleton object, the busy flags and the product map are shared by every caller in the
 * process.
 */
internal object GalaxyStore : BaseMarketAPI() {

    /**
     * Built once, when this object is first used, from the init-time context rather than from any
     * Activity.
     */
    private val galaxyStoreHelper = GalaxyStoreHelper(HiveCoreInitProvider.initContext)
    /**
     * Filled only by marketConnect, keyed by item id; a later connect overwrites entries with the
     * same id, and nothing in this object removes entries.
     */
    private val galaxyStoreProducts = mutableMapOf<String, GalaxyStoreProduct>()

    /**
     * True from the moment a validated purchase is handed to the helper until its callback runs; a
     * second purchase in that window is rejected with IN_PROGRESS.
     */
    private var isPurchasing: Boolean = false
    private var isRestoring: Boolean = false
    init {
        LoggerImpl.d("[HiveIAP] create GalaxyStore")
    }

    /**
     * Clears the initialized state and both busy flags before the helper is disposed, so a
     * callback that never arrives cannot leave purchase or restore blocked.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] GalaxyStore destroy")
        setInitialized(false)
        isPurchasing = false
        isRestoring = false
        galaxyStoreHelper.disposeIapHelper()
        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] GalaxyStore marketConnect")
        val iapTypeList = arrayListOf<IAPV4Type>().apply {
            add(IAPV4Type.SAMSUNG_GALAXYSTORE)
        }

        // Fails before any store call when neither consumable nor subscription ids are configured,
        // and reports it under the NETWORK category.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] GalaxyStore product ids is nothing.")
            setInitialized(false)
            return listener.onIAPV4MarketInfo(
                result = ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "[HiveIAP] GalaxyStore product ids is nothing"
                ),
                iapV4TypeList = iapTypeList
            )
        }

        market.marketPidList.forEach {
            LoggerImpl.i("[HiveIAP] GalaxyStore consumable pid : $it")
        }
        market.marketSubscriptionPidList.forEach {
            LoggerImpl.i("[HiveIAP] GalaxyStore subs pid : $it")
        }

        galaxyStoreHelper.getProductsDetails(productIds = "") { error, productList ->
            if (productList.isNullOrEmpty().not()){
                // Any exception while wrapping products marks the market uninitialized and is
                // reported as RESPONSE_FAIL, so the listener is still called.
                try {
                    LoggerImpl.i("[HiveIAP] GalaxyStore productData Size: ${productList?.size}")
                    productList?.forEach {
                        val itemId = it.itemId
                        val vo = GalaxyStoreProduct(it)
                        LoggerImpl.d("[HiveIAP] GalaxyStore GalaxyStoreProduct: $vo")
                        // If the store returns the same item id twice, the later entry replaces
                        // the earlier one.
                        galaxyStoreProducts[itemId] = vo
                    }
                    // Initialized becomes true only after the whole list has been stored.
                    setInitialized(true)
                    listener.onIAPV4MarketInfo(
                        result = ResultAPI(),
                        iapV4TypeList = iapTypeList
                    )
                } catch (e: Exception) {
                    setInitialized(false)
                    listener.onIAPV4MarketInfo(
                        result = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailMarketConnect,
                            "GalaxyStore response exception. $e"
                        ),
                        iapV4TypeList = iapTypeList
                    )
                }
            } else {
                // A null or empty product list counts as a failed connect, whatever the error code
                // is.
                setInitialized(false)
                listener.onIAPV4MarketInfo(
                    result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailMarketConnect,
                        "GalaxyStore response failed. ${error.dump()}"
                    ),
                    iapV4TypeList = iapTypeList
                )
            }
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore getProductInfo")
        // Keeps only products whose store type is "item", copied into a new ArrayList so the base
        // class does not hold a live view of the map.
        internalProductInfo("GalaxyStore", baseStoreProducts = ArrayList(galaxyStoreProducts.values.filter {
            it.galaxyProduct.type == "item"
        }), listener = listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore getSubscriptionProductInfo")
        // Keeps only products whose store type is "subscription", the counterpart of the "item"
        // filter above.
        internalSubscriptionProductInfo("GalaxyStore", baseStoreProducts = ArrayList(galaxyStoreProducts.values.filter {
            it.galaxyProduct.type == "subscription"
        }), listener = listener)
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore purchase")
        internalPurchase(marketPid = marketPid, additionalInfo = additionalInfo, listener = listener)
    }

    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore purchaseSubscriptionUpdate")
        // oldMarketPid is not passed on, so an update takes exactly the same path as a plain
        // purchase.
        internalPurchase(marketPid = marketPid, additionalInfo = additionalInfo, listener = listener)
    }

    private fun internalPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // This early return leaves isPurchasing untouched, so the purchase already running still
        // owns the flag.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] GalaxyStore purchase error: now Purchasing!")
            return IAPV4Impl.onPurchaseFinish(
                result = ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] GalaxyStore purchase error: now Purchasing!"
                ),
                iapv4Receipt = null,
                listener = listener
            )
        }

        // A purchase needs both the base-class product info and the local store product; the map
        // is consulted only when the first one exists.
        val productInfo = getProductInfo(marketPid = marketPid)
        val product = productInfo?.let {
            LoggerImpl.i("[HiveIAP] GalaxyStore purchase marketPid: $marketPid")
            galaxyStoreProducts[marketPid]
        }

        // All three conditions give the same INVALID_PARAM result. Because this check comes before
        // the flag is set, a rejected call never blocks later purchases.
        if (marketPid.isBlank() || productInfo == null || product == null) {
            LoggerImpl.wL("[HiveIAP] GalaxyStore purchase error: need product info for market pid: $marketPid, $productInfo, $product")
            LoggerImpl.wR("[HiveIAP] GalaxyStore purchase error: need product info for market pid: ")
            return IAPV4Impl.onPurchaseFinish(
                result = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] GalaxyStore purchase error: need product info for market pid"
                ),
                iapv4Receipt = null,
                listener = listener
            )
        }

        LoggerImpl.i("[HiveIAP] GalaxyStore Purchasing")
        // Set only after validation succeeds and cleared only in the callback, so every path that
        // reaches the helper releases it exactly once.
        isPurchasing = true
        // additionalInfo is passed as the group id, with null replaced by an empty string.
        galaxyStoreHelper.purchaseItem(pid = marketPid, groupId = additionalInfo?: "") { error, purchase ->
            val apiResult: ResultAPI
            val receipt: GalaxyStoreReceipt?

            when (error.errorCode) {
                // Error code 0 alone is not enough: without a PurchaseVo the purchase is reported
                // as a payment failure.
                0 -> {
                    when {
                        purchase != null -> {
                            apiResult = ResultAPI()
                            receipt = GalaxyStoreReceipt(product = productInfo, data = purchase)
                        }
                        else -> {
                            apiResult = ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailPayment,
                                "[HiveIAP] GalaxyStore Purchase success but store sdk error. PurchaseVo not exist."
                            )
                            receipt = null
                        }
                    }
                }
                -1002 -> {
                    when {
                        error.errorDetailsString?.contains("9010") == true -> {
                            // detail code 9010 is reported as needing a restore
                            apiResult = ResultAPI(
                                ResultAPI.NEED_RESTORE,
                                ResultAPI.Code.IAPV4NeedRestore,
                                "[HiveIAP] GalaxyStore need restore.."
                            )
                        }
                        else -> {
                            // Any -1002 detail string that does not contain 9010 falls back to a
                            // general payment failure that includes the dumped error.
                            apiResult = ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailPayment,
                                "[HiveIAP] GalaxyStore purchase common failed. : ${error.dump()}"
                            )
                        }
                    }
                    receipt = null
                }
                -1003 -> {
                    // For example, code -1003 gives NEED_RESTORE with no receipt, so the caller is
                    // expected to restore rather than retry the purchase.
                    apiResult = ResultAPI(
                        ResultAPI.NEED_RESTORE,
                        ResultAPI.Code.IAPV4NeedRestore,
                        "[HiveIAP] GalaxyStore need restore."
                    )
                    receipt = null
                }
                -1004 -> {
                    // A store-side in-progress code reuses the same IN_PROGRESS code as the local
                    // busy guard.
                    apiResult = ResultAPI(
                        ResultAPI.IN_PROGRESS,
                        ResultAPI.Code.IAPV4InProgressPurchasing,
                        "[HiveIAP] GalaxyStore store in progress. : ${error.dump()}"
                    )
                    receipt = null
                }
                -1011, -1010, -1008 -> {
                    // The three codes -1011, -1010 and -1008 all map to the single network error
                    // category.
                    apiResult = ResultAPI(
                        ResultAPI.NETWORK,
                        ResultAPI.Code.IAPV4NetworkError,
                        "[HiveIAP] GalaxyStore network of timeout error. : ${error.dump()}"
                    )
                    receipt = null
                }
                1 -> {
                    // Code 1 is the only code treated as a user cancel.
                    apiResult = ResultAPI(
                        ResultAPI.CANCELED,
                        ResultAPI.Code.IAPV4CancelPayment,
                        "[HiveIAP] GalaxyStore purchase canceled."
                    )
                    receipt = null
                }
                else -> {
                    // Any code not listed above, including other negative codes, becomes a general
                    // payment failure carrying the dumped error.
                    apiResult = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailPayment,
                        "[HiveIAP] GalaxyStore purchase failed. : ${error.dump()}"
                    )
                    receipt = null
                }
            }

            // Cleared before onPurchaseFinish, so a listener that starts a new purchase from its
            // callback is not rejected as in progress.
            isPurchasing = false

            IAPV4Impl.onPurchaseFinish(
                result = apiResult,
                iapv4Receipt = receipt,
                listener = listener
            )
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore restore")
        // The "item" type string matches the filter used in getProductInfo.
        internalRestore(productType = "item", listener = listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore restoreSubscription")
        // The "subscription" type string matches the filter in getSubscriptionProductInfo.
        internalRestore(productType = "subscription", listener = listener)
    }

    private fun internalRestore(productType: String, listener: IAPV4RestoreListener) {
        // Restore uses its own flag, so a restore can run while a purchase is in progress.
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] GalaxyStore restore error: in progress restoring!")
            return IAPV4Impl.onRestoreFinish(
                result = ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] GalaxyStore restore error: in progress restoring!"
                ),
                iapv4ReceiptList = null,
                listener = listener
            )
        }

        LoggerImpl.i("[HiveIAP] GalaxyStore Restoring")
        isRestoring = true
        galaxyStoreHelper.getOwnedList(productType) { error, ownedList ->
            val apiResult: ResultAPI
            val purchaseList: ArrayList<IAPV4Receipt>?
            when {
                // On success the receipt list is always non-null, even when it ends up empty.
                error.errorCode == 0 -> {
                    val productList = arrayListOf<IAPV4Receipt>()
                    purchaseList = productList
                    when {
                        // A null or empty owned list is reported as nothing to restore rather than
                        // as a failure.
                        ownedList.isNullOrEmpty() -> {
                            apiResult = ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED,
                                ResultAPI.Code.IAPV4NothingToRestore
                            )
                        }
                        else -> {
                            ownedList.forEach {
                                // Owned items that getProductInfo cannot resolve are skipped. For
                                // example, three owned items with one unknown id give two
                                // receipts.
                                val productInfo = getProductInfo(marketPid = it.itemId) ?: return@forEach
                                // A fresh PurchaseVo is built from the owned item's JSON so the
                                // receipt has the same data type as one from a purchase.
                                productList.add(GalaxyStoreReceipt(product = productInfo, data = PurchaseVo(it.jsonString)))
                            }
                            when {
                                // If every owned item was skipped, the result is nothing to
                                // restore, not success with an empty list.
                                productList.isEmpty() -> {
                                    apiResult = ResultAPI(
                                        ResultAPI.RESTORE_NOT_OWNED,
                                        ResultAPI.Code.IAPV4NothingToRestore
                                    )
                                }
                                else -> {
                                    apiResult = ResultAPI()
                                }
                            }
                        }
                    }
                }
                else -> {
                    // A store error gives a null list, while "not owned" gives an empty list, so
                    // callers can tell the two cases apart.
                    apiResult = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailToRestore,
                        "[HiveIAP] GalaxyStore restore failed. ${error.dump()}"
                    )
                    purchaseList = null
                }
            }

            // Cleared before onRestoreFinish for the same reason as isPurchasing: a listener may
            // start another restore.
            isRestoring = false

            IAPV4Impl.onRestoreFinish(
                result = apiResult,
                iapv4ReceiptList = purchaseList,
                listener = listener
            )
        }
    }

    /**
     * Unlike purchase and restore, consuming has no busy flag, so overlapping calls all go to the
     * helper.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore transactionFinish : $marketPid")

        galaxyStoreHelper.consumeItem(pid = marketPid) { error, ownedProduct ->
            val apiResult: ResultAPI
            val receipt: GalaxyStoreReceipt?
            when {
                // Success needs both a zero error code and a returned owned product; code 0 with
                // no product falls into the failure branch.
                error.errorCode == 0 && ownedProduct != null -> {
                    apiResult = ResultAPI()
                    // The receipt is looked up by the item id the store returned, not by the
                    // requested marketPid.
                    val productInfo = getProductInfo(marketPid = ownedProduct.itemId)
                    receipt = when {
                        // Success can still come with a null receipt when that item id is unknown
                        // to getProductInfo.
                        productInfo == null -> {
                            null
                        }
                        else -> {
                            GalaxyStoreReceipt(product = productInfo, data = PurchaseVo(ownedProduct.jsonString))
                        }
                    }
                }
                else -> {
                    // Every failure, including a zero code with no product, is reported as a
                    // finish failure naming the requested pid.
                    apiResult = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                        "[HiveIAP] GalaxyStore transactionFinish - not owned purchase item($marketPid) : ${error.dump()}"
                    )
                    receipt = null
                }
            }
            // The requested marketPid is passed here even when the receipt was built from the
            // store's item id.
            IAPV4Impl.onTransactionFinish(
                result = apiResult,
                marketPid = marketPid,
                iapv4Receipt = receipt,
                listener = listener
            )
        }
    }
}
