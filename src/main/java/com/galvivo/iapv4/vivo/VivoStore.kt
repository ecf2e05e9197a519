/*
 * Connects the shared in-app purchase layer to the vivo union SDK, and marketConnect must run
 * first because it creates the helper and registers the missed-order handler that later calls use.
 * A purchase gets a server signature, saves the product under a fresh order number and opens the
 * vivo payment screen. On success it stores a pending transaction, which restore and
 * transactionFinish later read. Orders reported through the missed-order query are matched against
 * the saved order numbers and either rebuilt as pending transactions or reported complete, while
 * isPurchasing and isRestoring keep a purchase and a restore from overlapping.
 */
package com.galvivo.iapv4.vivo

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.PropertyManager
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager.ChinaMarketCallbackUrl
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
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
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.iapv4.IAPV4Network
import com.galvivo.iapv4.MarketProduct
import com.galvivo.standalone.HiveLifecycle
import com.vivo.unionsdk.open.MissOrderEventHandler
import com.vivo.unionsdk.open.OrderResultInfo
import com.vivo.unionsdk.open.VivoUnionSDK
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import kotlin.math.roundToInt

/**
 * As a Kotlin object there is one instance per process, so the helper, both flags and the
 * missed-order handler are shared by every caller.
 */
internal object VivoStore : BaseMarketAPI() {
    /**
     * Replaced on each marketConnect; the signature callback, transactionFinish and the
     * missed-order handler call it, and reading it before marketConnect throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var vivoStoreHelper: VivoStoreHelper
    /**
     * Set once a purchase passes validation and cleared on signature failure, after the payV2
     * callback, or by transactionFinish; while set, purchase and restore refuse new work and
     * onResume skips the missed-order query.
     */
    private var isPurchasing: Boolean = false
    /**
     * Set only inside the delayed restore step when a vivo transaction is pending, and cleared by
     * finishRestoreTransaction or transactionFinish.
     */
    private var isRestoring: Boolean = false

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] VivoStore marketConnect")

        // A fresh helper is created before the availability check below, which already uses it.
        vivoStoreHelper = VivoStoreHelper()

        // MissOrderEventHandler 등록
        VivoUnionSDK.registerMissOrderEventHandler(HiveCoreInitProvider.initContext, missOrderEventHandler)

        // All three outcomes report the same one-entry list holding only VIVO_APPSTORE.
        val marketIds = arrayListOf<IAPV4Type>()
        marketIds.add(IAPV4Type.VIVO_APPSTORE)

        if (!vivoStoreHelper.checkVivoSDKAvailable()) {
            // vivo store 연결 실패
            LoggerImpl.e("[HiveIAP] VivoStore checkVivoSDKAvailable is false.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "(VivoStore initialize not supported market)"), marketIds)
            return
        }

        // Connect fails only when both the product and subscription id lists are empty; one
        // non-empty list is enough.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            // 연동한 Product 가 존재하지 않음.
            LoggerImpl.e("[HiveIAP] VivoStore pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "(VivoStore pids is nothing)"), marketIds)
            return
        }

        for (pid in market.marketPidList) {
            LoggerImpl.i(null, "[HiveIAP] VivoStore pid : $pid")
        }

        // isInitialized also gates the missed-order query in onResume.
        isInitialized = true
        listener.onIAPV4MarketInfo(ResultAPI(), marketIds)
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] VivoStore getProductInfo")

        val finallyMarketProducts = arrayListOf<MarketProduct>()
        internalProductInfo("VivoStore", finallyMarketProducts, listener)

        // The missed-order query is started without waiting for it; its results arrive later in
        // missOrderEventHandler.
        VivoUnionSDK.queryMissOrderResult(Configuration.chinaMarketVivoOpenId)
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // A purchase is refused while another purchase or a restore is running, and the listener
        // still gets an IN_PROGRESS result with no receipt.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] VivoStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing,  "(VivoStore purchase error: now Purchasing!)"), null, listener)
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] VivoStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring,  "(VivoStore purchase error: now Restoring!)"), null, listener)
            return
        }

        LoggerImpl.d("[HiveIAP] VivoStore purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] VivoStore restore")

        // Restore uses the same two flags as purchase, so neither can start while the other is
        // marked busy.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] VivoStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "(VivoStore restore error: now Purchasing!)"), null, listener)
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] VivoStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "(VivoStore restore error: now Restoring!)"), null, listener)
            return
        }

        // Query results reach missOrderEventHandler asynchronously; the 2000 ms main-thread delay
        // below gives recovered orders time to be added to TransactionInfo before they are
        // scanned.
        VivoUnionSDK.queryMissOrderResult(Configuration.chinaMarketVivoOpenId)

        Handler(Looper.getMainLooper()).postDelayed({
            // isRestoring becomes true if any stored transaction belongs to VIVO_APPSTORE;
            // transactions of other markets are ignored.
            for (transaction in TransactionInfo.get()) {
                if (transaction.marketId == IAPV4Type.VIVO_APPSTORE.value)
                    isRestoring = true
            }

            if (isRestoring) {
                finishRestoreTransaction(listener)
            } else {
                LoggerImpl.i( "[HiveIAP] VivoStore restore transaction is nothing")
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "(VivoStore RESTORE_NOT_OWNED)"), null, listener)
            }

        }, 2000)
    }

    private fun internalPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // A blank pid or a pid with no loaded product ends the purchase with
        // IAPV4EmptyParamMarketPID before any flag is set.
        val product = getProductInfo(marketPid)

        LoggerImpl.i("[HiveIAP] VivoStore purchase marketPid: $marketPid")

        if (marketPid.isBlank() || product == null) {
            LoggerImpl.w("[HiveIAP] VivoStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "(VivoStore purchase error: need product info for market pid)"), null, listener)
            return
        }

        // Set only after validation, so rejected calls leave the flag untouched; every later exit
        // path must clear it again.
        isPurchasing = true

        val vivoAppId = Configuration.chinaMarketVivoAppId
        val hiveAppId = Configuration.appId
        // This value is cp_order_number in the signature input and payInfo and the key of the
        // saved purchase entry, which missOrderEventHandler looks up by the order number vivo
        // reports.
        val uuid = UUID.randomUUID().toString() // must be unique
        val productName = product.title
        val productDesc = product.description
        // The price is converted to hundredths and rounded, for example 6.0 becomes "600" and
        // 12.99 becomes "1299". The same string goes into the signature input, payInfo and the
        // receipt, so all three must stay identical.
        val productPrice = (product.price * 100).roundToInt().toString()
        val callbackUrl = ChinaMarketCallbackUrl.vivo

        // The signature input carries every pay field; hiveAppId appears only here, and ext_info
        // holds the market pid that createPayInfo also receives.
        val input = JSONObject()
        try {
            input.put("appid", hiveAppId)
            input.put("vivo_app_id", vivoAppId)
            input.put("cp_order_number", uuid)
            input.put("order_amount", productPrice)
            input.put("product_name", productName)
            input.put("product_desc", productDesc)
            input.put("notify_url", callbackUrl)
            input.put("ext_info", marketPid)
        } catch (e: JSONException) {
            e.printStackTrace()

            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "(VivoStore purchase error: fail create signature data)"), null, listener)
            isPurchasing = false
            return
        }

        // The signature arrives in a callback; a null or empty value ends the purchase and clears
        // isPurchasing without opening the payment screen.
        IAPV4Network.signature(IAPV4Network.REQUEST_NETWORK_API.REQUEST_SIGNATURE, input) { s ->
            if (s.isNullOrEmpty()) {
                IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "(VivoStore purchase error: fail create payInfo)"), null, listener)
                isPurchasing = false
                return@signature
            }

            val payInfo = vivoStoreHelper.createPayInfo(
                vivoAppId,
                uuid,
                productName,
                productDesc,
                productPrice,
                callbackUrl,
                marketPid,
                s
            )

            LoggerImpl.i("[HiveIAP] VivoStore purchase signature $s")
            LoggerImpl.i("[HiveIAP] VivoStore purchase payInfo $payInfo")

            // The entry keyed by uuid holds the product JSON and is removed once the payV2
            // callback returns, so an entry that survives means that callback never ran, and
            // missOrderEventHandler then uses it to rebuild the transaction.
            saveVivoPurchaseConfig(uuid, product.toJSON().toString())

            val activity = HiveActivity.getRecentActivity()
            // The payV2 result code picks the outcome: 0 is success, -1 is a cancel, and -100 and
            // every other code are reported as payment failure.
            VivoUnionSDK.payV2(activity, payInfo) { resultCode, orderResultInfo ->
                when (resultCode) {
                    0 -> {
                        LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess")

                        // uid and vid are added only when non-blank, and is_reorder false marks a
                        // live purchase; a JSONException is only printed, so the receipt can lack
                        // the keys after the failing put.
                        val purchaseInfo = JSONObject()
                        try {
                            purchaseInfo.put(HiveKeys.KEY_transNo, orderResultInfo.transNo)
                            if (!HiveLifecycle.account.uid.isNullOrBlank()) {
                                purchaseInfo.put(HiveKeys.KEY_uid, HiveLifecycle.account.uid)
                            }
                            if (!HiveLifecycle.account.vid.isNullOrBlank()) {
                                purchaseInfo.put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                            }
                            purchaseInfo.put(HiveKeys.KEY_productId, marketPid)
                            purchaseInfo.put(HiveKeys.KEY_cpOrderNumber, orderResultInfo.cpOrderNumber)
                            purchaseInfo.put(HiveKeys.KEY_productPrice, productPrice)
                            purchaseInfo.put(HiveKeys.KEY_is_reorder, false)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        val purchaseData = VivoStorePurchaseInfo(purchaseInfo.toString())

                        // The transaction stays in TransactionInfo until transactionFinish removes
                        // it; restore and the missed-order handler read it in the meantime.
                        val transaction = TransactionInfo.Transaction(IAPV4Type.VIVO_APPSTORE.value, marketPid)
                        transaction.serverId = Configuration.serverId
                        transaction.additionalInfo = additionalInfo
                        transaction.purchaseVid = purchaseData.vid
                        transaction.receipt = purchaseData.originalJson // purchase response 데이터

                        TransactionInfo.add(transaction)

                        // additionalInfo may be null here, whereas the restore and finish paths
                        // pass an empty string for null.
                        val purchaseResult = VivoStoreReceipt(product, purchaseData, additionalInfo)

                        val result = ResultAPI()

                        IAPV4Impl.onPurchaseFinish(result, purchaseResult, listener)

                        LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess transNo " + orderResultInfo.transNo)
                        LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess orderResultInfo $orderResultInfo")
                    }

                    -1 -> {
                        IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "(VivoStore resultCode:$resultCode)"), null, listener)
                    }

                    -100 -> {
                        IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "(VivoStore resultCode:$resultCode)"), null, listener)
                    }

                    else -> {
                        IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "(VivoStore resultCode:$resultCode)"), null, listener)
                    }
                }
                // Runs after every result code, so the saved order entry and the busy flag are
                // cleared on success, cancel and failure alike.
                removeVivoPurchaseConfig(uuid)
                isPurchasing = false
            }
        }

        LoggerImpl.i("[HiveIAP] VivoStore purchase productName: $productName")
        LoggerImpl.i("[HiveIAP] VivoStore purchase productDesc: $productDesc")
        LoggerImpl.i("[HiveIAP] VivoStore purchase callbackUrl: $callbackUrl")
    }

    /**
     * Builds one receipt per stored VIVO_APPSTORE transaction whose receipt parses and whose pid
     * still has product info; the rest are logged and skipped but stay stored. For example, three
     * vivo transactions where one pid is unknown yield two receipts and a success result.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] VivoStore finish restore transaction")
        val purchaseResults = arrayListOf<IAPV4Receipt>()

        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == IAPV4Type.VIVO_APPSTORE.value) {
                var purchasesData: VivoStorePurchaseInfo? = null
                try {
                    purchasesData = VivoStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] VivoStore invalid response data: $e")
                }

                val product = getProductInfo(transaction.marketPid)

                if (product == null || purchasesData == null) {
                    LoggerImpl.w("[HiveIAP] VivoStore invalid response data")
                    continue
                }

                val purchaseResult = VivoStoreReceipt(product, purchasesData, transaction.additionalInfo
                    ?: "")
                purchaseResults.add(purchaseResult)
            }
        }

        // isRestoring is cleared on both outcomes before the listener is called.
        if (purchaseResults.isEmpty()) {
            LoggerImpl.i("[HiveIAP] VivoStore restore not owned.")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "(VivoStore restore not owned)"), null, restoreListener)
            return
        }

        isRestoring = false
        LoggerImpl.i("[HiveIAP] VivoStore restore success: ${purchaseResults.size}")
        IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] VivoStore restore success: ${purchaseResults.size}"), purchaseResults, restoreListener)
    }

    /**
     * Completes one pending purchase by reporting it to vivo, dropping its saved order entry and
     * removing the transaction, and returns a receipt only when both product and receipt data are
     * usable.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] VivoStore transactionFinish : $marketPid")

        val result: ResultAPI
        var purchaseResult: VivoStoreReceipt? = null

        // Only the transaction for this market and pid is taken; without one the result is a
        // not-owned error and nothing is reported to vivo.
        val transaction = TransactionInfo.get(IAPV4Type.VIVO_APPSTORE.value, marketPid)

        if (transaction != null) {
            var purchaseData: VivoStorePurchaseInfo? = null
            try {
                purchaseData = VivoStorePurchaseInfo(transaction.receipt)
                // transNo and the receipt's is_reorder value go to the helper; if parsing or this
                // call throws, the entry removal is skipped and the result becomes an error.
                vivoStoreHelper.reportOrderComplete(purchaseData.transNo, purchaseData.isReOrder)
                removeVivoPurchaseConfig(purchaseData.cpOrderNumber)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] VivoStore invalid transaction data: $e")
                purchaseData = null
            }

            val product = getProductInfo(transaction.marketPid)

            if (product == null || purchaseData == null) {
                LoggerImpl.w("[HiveIAP] VivoStore invalid transaction data")
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "(VivoStore invalid response data)")
            } else {
                LoggerImpl.dL("[HiveIAP] VivoStore transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] VivoStore transaction consume : ${transaction.marketPid}")
                result = ResultAPI()
                purchaseResult = VivoStoreReceipt(product, purchaseData, transaction.additionalInfo
                    ?: "")
            }

            // Removed whether or not its data was valid, so a broken entry is not left for the
            // next restore.
            TransactionInfo.remove(transaction)
        } else {
            LoggerImpl.w("[HiveIAP] VivoStore transactionFinish consume - not owned purchase item : $marketPid")
            result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "(VivoStore transactionFinish - not owned purchase item : $marketPid)")
        }

        // Both flags are reset on every path, including the error ones.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionFinish(result, marketPid, purchaseResult, listener)
    }

    /**
     * Called by the SDK after queryMissOrderResult; entries that are not OrderResultInfo are
     * dropped, and each order is handled by its cpOrderNumber.
     */
    private var missOrderEventHandler: MissOrderEventHandler = MissOrderEventHandler { list ->
        if (list == null || list.size == 0) {
            return@MissOrderEventHandler
        }

        LoggerImpl.d("[HiveIAP] VivoStore missOrdmissOrdererEventHandler list : $list")
        LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler list size : ${list.size}")

        val resultList = list.filterIsInstance<OrderResultInfo>()

        for (orderResultInfo in resultList) {
            LoggerImpl.i( "[HiveIAP] VivoStore MissOrderEventHandler cpOrderNumber ${orderResultInfo.cpOrderNumber}")

            val vivoPurchaseConfig = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
            val configData = vivoPurchaseConfig.get(orderResultInfo.cpOrderNumber)

            // A saved entry exists only for an order started by internalPurchase whose payV2
            // callback did not clear it; without one, the order is reported complete as a reorder.
            if (!configData.isNullOrEmpty()) {
                try {
                    LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product is not null.")
                    // The saved value is the product JSON, read for its marketPid and price keys;
                    // optString yields an empty string for a missing key.
                    val cpOrderNumberData = JSONObject(configData)
                    val marketPid = cpOrderNumberData.optString("marketPid")
                    val priceAmountMicros = cpOrderNumberData.optString("price")
                    val type = IAPV4Type.VIVO_APPSTORE.value

                    // If the pending transaction for this pid already carries the same order
                    // number, the live purchase path has captured it, so only the saved entry is
                    // dropped and the handler returns.
                    if (TransactionInfo.isContains(type, marketPid)) {
                        LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has transaction, marketPid : $marketPid")

                        val transaction = TransactionInfo.get(type, marketPid)
                        transaction?.also {
                            LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has transaction")
                            val transactionReceipt = VivoStorePurchaseInfo(it.receipt)
                            if (transactionReceipt.cpOrderNumber.isNotEmpty() && transactionReceipt.cpOrderNumber == orderResultInfo.cpOrderNumber) {
                                LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has transaction and cpOrderNumber exist ${transactionReceipt.cpOrderNumber}")
                                removeVivoPurchaseConfig(orderResultInfo.cpOrderNumber)
                                return@MissOrderEventHandler
                            }
                        } ?: run {
                            LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has no transaction")
                        }
                    }

                    // Otherwise the receipt is rebuilt with is_reorder true; pid and price are
                    // added only when non-empty, and the price is copied as stored in the product
                    // JSON.
                    val compatibilityPurchaseInfo = JSONObject()
                    try {
                        compatibilityPurchaseInfo.put(HiveKeys.KEY_transNo, orderResultInfo.transNo)
                        if (marketPid.isNotEmpty()) {
                            compatibilityPurchaseInfo.put(HiveKeys.KEY_productId, marketPid)
                        }
                        compatibilityPurchaseInfo.put(HiveKeys.KEY_cpOrderNumber, orderResultInfo.cpOrderNumber)
                        if (priceAmountMicros.isNotEmpty()) {
                            compatibilityPurchaseInfo.put(HiveKeys.KEY_productPrice, priceAmountMicros)
                        }
                        compatibilityPurchaseInfo.put(HiveKeys.KEY_is_reorder, true)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    val purchaseData = VivoStorePurchaseInfo(compatibilityPurchaseInfo.toString())

                    // No additionalInfo is set, so restore and transactionFinish build this
                    // receipt with an empty string.
                    val transaction = TransactionInfo.Transaction(type, marketPid)
                    transaction.serverId = Configuration.serverId
                    transaction.purchaseVid = purchaseData.vid
                    transaction.receipt = purchaseData.originalJson

                    TransactionInfo.add(transaction)
                    // With the entry removed, a repeat report of the same order falls into the
                    // else branch and is reported complete.
                    removeVivoPurchaseConfig(orderResultInfo.cpOrderNumber)
                    LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler add transaction $transaction")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else {
                // The true argument marks the completion as a reorder, matching the is_reorder
                // flag used for recovered receipts.
                vivoStoreHelper.reportOrderComplete(orderResultInfo.transNo, true)
                LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler reportOrderComplete transNo $orderResultInfo")
            }
        }
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        // No query runs before a successful connect or while a purchase waits for its payV2
        // callback.
        if (isInitialized && !isPurchasing) {
            VivoUnionSDK.queryMissOrderResult(Configuration.chinaMarketVivoOpenId)
        }
    }

    /**
     * One property file, shared by save, remove and the missed-order handler, maps each order
     * number to its saved product JSON.
     */
    private const val VIVO_PURCHASE_CONFIG = "vivopurchaseconfig.dat"
    /**
     * Each change is written straight away, so the entry is on file before the payment screen
     * opens.
     */
    internal fun saveVivoPurchaseConfig(cpOrderNumber: String, marketPid: String) {
        val vivoPurchaseConfig = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
        vivoPurchaseConfig[cpOrderNumber] = marketPid
        vivoPurchaseConfig.write()
    }
    /**
     * Called after the payV2 callback, by transactionFinish and by the missed-order handler, all
     * keyed by the order's cpOrderNumber.
     */
    internal fun removeVivoPurchaseConfig(cpOrderNumber: String) {
        val vivoPurchaseConfig = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
        vivoPurchaseConfig.remove(cpOrderNumber)
        vivoPurchaseConfig.write()
    }
}
