/*
 * Connects the HIVE IAPV4 purchase flow to the Oppo game center SDK as one singleton.
 * marketConnect has to run first: it creates the helper, checks the SDK and the configured pids,
 * and marks the market initialized. purchase may first fetch the Oppo user id, then
 * internalPurchase builds a PayInfo and calls doPay; on success it stores a Transaction in
 * TransactionInfo and reports a receipt. restore and transactionFinish read those stored
 * transactions back, parsing each receipt JSON into an OppoStorePurchaseInfo and wrapping it in an
 * OppoStoreReceipt. The shared isPurchasing and isRestoring flags make purchase and restore refuse
 * to start while either operation is marked as running.
 */
package com.galvivo.iapv4.oppo

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.standalone.HiveLifecycle
import com.nearme.game.sdk.GameCenterSDK
import com.nearme.game.sdk.callback.ApiCallback
import com.nearme.game.sdk.common.model.biz.PayInfo
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import kotlin.math.roundToInt

/**
 * As a Kotlin object its flags and cached Oppo user id live for the whole process and are shared
 * by every caller.
 */
object OppoStore : BaseMarketAPI() {

    // ======================================================================
    // Member variables
    // ======================================================================

    // oppo
    private var oppoUid: String? = null
    /**
     * Set in internalPurchase just before doPay and cleared in both pay callbacks and in
     * transactionFinish; purchase and restore refuse to start while it is true.
     */
    private var isPurchasing = false
    /**
     * Set by restore when a stored Oppo transaction exists, cleared by finishRestoreTransaction
     * and by transactionFinish.
     */
    private var isRestoring = false
    /**
     * lateinit and assigned only in marketConnect, so reading it before marketConnect throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var oppoStoreHelper: OppoStoreHelper

    // ======================================================================
    // Public methods for HIVE IAPV4
    // ======================================================================

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] OppoStore marketConnect")

        // A new helper is created on every connect, replacing any earlier one.
        oppoStoreHelper = OppoStoreHelper()

        // The list always holds only OPPO_APPMARKET and is returned on the failure paths as well
        // as on success.
        val supportedList = ArrayList<IAPV4Type>()
        supportedList.add(IAPV4Type.OPPO_APPMARKET)
        if(oppoStoreHelper.checkOppoSDKAvailable() == false) {
            LoggerImpl.e("[HiveIAP] OppoStore checkOppoSDKAvailable is false.")
            setInitialized(false)
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "(OppoStore initialize not supported market)"), supportedList)
            return
        }

        // Connecting fails only when both the consumable and the subscription pid lists are empty;
        // one non-empty list is enough.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] OppoStore pids is nothing.")
            setInitialized(false)
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "(OppoStore pids is nothing)"), supportedList)
            return
        }

        // Only the consumable pids are logged; subscription pids are not listed.
        for (pid in market.marketPidList) {
            LoggerImpl.i(null, "[HiveIAP] OppoStore pid : $pid")
        }

        setInitialized(true)
        listener.onIAPV4MarketInfo(ResultAPI(), supportedList)
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] OppoStore getProductInfo")
        internalProductInfo("OppoStore", ArrayList(), listener)
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        // Purchasing is checked before restoring, so when both flags are set the caller gets
        // IAPV4InProgressPurchasing.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] OppoStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "(OppoStore purchase error: now Purchasing!)"), null, listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] OppoStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "(OppoStore purchase error: now Restoring!)"), null, listener)
            return
        }
        LoggerImpl.d("[HiveIAP] OppoStore purchase")

        // fetch the Oppo user id first when it is not known yet
        if (oppoUid.isNullOrBlank()) {
            // The user id is requested only while oppoUid is null or blank; after one successful
            // parse it stays cached for later purchases.
            GameCenterSDK.getInstance().doGetTokenAndSsoid(object : ApiCallback {
                override fun onSuccess(resultMsg: String) {
                    LoggerImpl.i("[HiveIAP] OppoStore getOppoUid success")
                    try {
                        val result = JSONObject(resultMsg)
                        LoggerImpl.i("[HiveIAP] OppoStore getOppoUid json $result")
                        // getString throws JSONException when "ssoid" is missing; the catch below
                        // swallows it and oppoUid stays null.
                        oppoUid = result.getString("ssoid")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // The purchase continues whether or not the id was parsed.
                    internalPurchase(marketPid, additionalInfo, listener)
                }

                override fun onFailure(content: String, resultCode: Int) {
                    LoggerImpl.i("[HiveIAP] OppoStore getOppoUid fail content : $content, resultCode : $resultCode")
                    // A failed id lookup does not block payment; the attach info then carries a
                    // JSON null for the Oppo user id.
                    internalPurchase(marketPid, additionalInfo, listener)
                }
            })
        }
        else {
            internalPurchase(marketPid, additionalInfo, listener)
        }
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] OppoStore restore")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] OppoStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "(OppoStore restore error: now Purchasing!)"), null, listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] OppoStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "(OppoStore restore error: now Restoring!)"), null, listener)
            return
        }

        // Transactions from other markets share TransactionInfo and are ignored; any one Oppo
        // entry is enough to start a restore.
        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == IAPV4Type.OPPO_APPMARKET.value) {
                isRestoring = true
            }
        }

        if (isRestoring) {
            finishRestoreTransaction(listener)
        } else {
            LoggerImpl.i("[HiveIAP] OppoStore restore transaction is nothing")
            // With no stored Oppo transaction the flag stays false and the caller gets
            // RESTORE_NOT_OWNED.
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "(OppoStore RESTORE_NOT_OWNED)"), null, listener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] OppoStore transactionFinish : $marketPid")

        // Looks up the pending transaction by market id and pid; null means nothing was stored for
        // this pid.
        val transaction = TransactionInfo.get(IAPV4Type.OPPO_APPMARKET.value, marketPid)
        var receiptInfo: IAPV4.IAPV4Receipt? = null
        val result: ResultAPI
        if (transaction == null) {
            LoggerImpl.w("[HiveIAP] OppoStore transactionFinish consume - not owned purchase item : $marketPid")
            result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "(OppoStore transactionFinish - not owned purchase item : $marketPid)")
        } else {
            var responseData: OppoStorePurchaseInfo? = null
            try {
                // Parsing the stored receipt string can throw; on failure responseData stays null
                // and the call ends with IAPV4ResponseError.
                responseData = OppoStorePurchaseInfo(transaction.receipt)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] OppoStore invalid transaction data: $e")
            }
            // Product info is also required, so a pid missing from the loaded product list yields
            // the same error as a bad receipt.
            val productInfo = getProductInfo(transaction.marketPid)
            if (productInfo == null || responseData == null) {
                LoggerImpl.w("[HiveIAP] OppoStore invalid transaction data")
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "(OppoStore invalid response data)")
            } else {
                LoggerImpl.dL("[HiveIAP] OppoStore transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] OppoStore transaction consume : " + transaction.marketPid)
                // A null additionalInfo is passed on as an empty string.
                receiptInfo = OppoStoreReceipt(productInfo, responseData, transaction.additionalInfo ?: "")
                result = ResultAPI()
            }
            // The transaction is removed whether it was valid or not, so a corrupt entry is not
            // offered again by restore.
            TransactionInfo.remove(transaction)
        }

        // Both flags are cleared on every path, including when no transaction was found.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionFinish(result, marketPid, receiptInfo, listener)
    }

    // ======================================================================
    // Private methods
    // ======================================================================

    private fun internalPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        // look up product info
        val product = getProductInfo(marketPid)
        // A purchase needs a non-blank pid and product info already loaded for it; otherwise it
        // ends with INVALID_PARAM and the flags are left unchanged.
        LoggerImpl.i("[HiveIAP] OppoStore purchase marketPid: $marketPid")

        // generate parameter
        if (marketPid.isNotBlank() && product != null) {
            // The flag is set only after the inputs are checked, so the invalid-pid branch never
            // sets it.
            isPurchasing = true

            // Price is in major units and the SDK amount in hundredths, e.g. 6.00 becomes 600.
            // Rounded, so a float such as 0.29 * 100 = 28.999... yields 29, not 28.
            val amount = (product.price * 100).roundToInt()
            LoggerImpl.i("[HiveIAP] OppoStore purchase price: ${product.price}")
            LoggerImpl.i("[HiveIAP] OppoStore purchase amount: $amount")

            val attachInfo = JSONObject()
            try {
                // attachInfo
                attachInfo.put(HiveKeys.KEY_market_pid, marketPid)
                // JSONObject.NULL keeps the key present with a null value, where a plain null
                // would leave the key out of the object.
                attachInfo.put(HiveKeys.KEY_oppoUid, oppoUid ?: JSONObject.NULL)
                // The JSON here carries the market pid, the Oppo user id and the app id, and is
                // sent as a string with the payment.
                attachInfo.put(HiveKeys.KEY_appId, Configuration.appId)
                LoggerImpl.i("[HiveIAP] OppoStore purchase attachInfo: $attachInfo")
            } catch (e: JSONException) { e.printStackTrace() }

            // A fresh random order id is made for each attempt; the success callback captures it
            // and writes it into the stored receipt.
            val orderId = UUID.randomUUID().toString()
            val payInfo = PayInfo(orderId, attachInfo.toString(), amount)
            payInfo.productDesc = product.description
            payInfo.productName = product.title
            // The callback URL comes from UrlManager, and the product name and description from
            // the loaded product info.
            payInfo.callbackUrl = UrlManager.ChinaMarketCallbackUrl.oppo

            LoggerImpl.i("[HiveIAP] OppoStore purchase orderId: $orderId")
            LoggerImpl.i("[HiveIAP] OppoStore purchase productName: ${product.title}")
            LoggerImpl.i("[HiveIAP] OppoStore purchase productDesc: ${product.description}")
            LoggerImpl.i("[HiveIAP] OppoStore purchase callbackUrl: ${UrlManager.ChinaMarketCallbackUrl.oppo}")

            // callback
            val apiCallback: ApiCallback = object : ApiCallback {
                override fun onSuccess(resultMsg: String) {
                    LoggerImpl.i("[HiveIAP] OppoStore purchase onSuccess resultMsg : $resultMsg")
                    // The stored receipt is built from values known locally; resultMsg from the
                    // SDK is only logged.
                    val attachInfo2 = JSONObject()
                    try {
                        attachInfo2.put(HiveKeys.KEY_orderId, orderId)
                        // uid, vid and oppoUid are added only when non-blank, so those keys can be
                        // absent from the receipt.
                        if (!HiveLifecycle.account.uid.isNullOrBlank()) {
                            attachInfo2.put(HiveKeys.KEY_uid, HiveLifecycle.account.uid)
                        }
                        if (!HiveLifecycle.account.vid.isNullOrBlank()) {
                            attachInfo2.put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                        }
                        attachInfo2.put(HiveKeys.KEY_productId, marketPid)
                        if (!oppoUid.isNullOrBlank()) {
                            attachInfo2.put(HiveKeys.KEY_oppoUid, oppoUid)
                        }
                    } catch (e: JSONException) { e.printStackTrace() }

                    // Parsing this JSON yields the vid and originalJson that are stored on the
                    // transaction below.
                    val newPurchase = OppoStorePurchaseInfo(attachInfo2.toString())

                    // add to transaction map
                    TransactionInfo.add(TransactionInfo.Transaction(IAPV4Type.OPPO_APPMARKET.value, marketPid).apply {
                        // The transaction keeps the server id, the caller's additionalInfo, the
                        // purchase vid and the receipt JSON for transactionFinish and restore.
                        serverId = Configuration.serverId
                        this.additionalInfo = additionalInfo
                        purchaseVid = newPurchase.vid
                        receipt = newPurchase.originalJson
                    })

                    // factory
                    val result = OppoStoreReceipt(product, newPurchase, additionalInfo)
                    val resultApi = ResultAPI()
                    // The listener is called before isPurchasing is cleared, so a purchase started
                    // from inside the listener is refused as in progress.
                    IAPV4Impl.onPurchaseFinish(resultApi, result, listener)
                    isPurchasing = false
                }

                override fun onFailure(resultMsg: String, resultCode: Int) {
                    LoggerImpl.i("[HiveIAP] OppoStore purchase onFailure resultMsg : $resultMsg, resultCode : $resultCode")
                    // resultCode 1004 is reported as CANCELED with IAPV4CancelPayment; any other
                    // code is reported as RESPONSE_FAIL with IAPV4FailPayment, and the code is
                    // kept in the message.
                    if (1004 != resultCode) {
                        val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "(OppoStore resultCode:$resultCode)")
                        IAPV4Impl.onPurchaseFinish(result, null, listener)
                    } else {
                        val result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "(OppoStore resultCode:$resultCode)")
                        IAPV4Impl.onPurchaseFinish(result, null, listener)
                    }
                    isPurchasing = false
                }
            }

            // purchase
            GameCenterSDK.getInstance().doPay(HiveCoreInitProvider.initContext, payInfo, apiCallback)
        } else {
            // Reached for a blank pid or a pid with no loaded product info.
            LoggerImpl.w("[HiveIAP] OppoStore purchase error: need product info for market pid: $marketPid")
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "(OppoStore purchase error: need product info for market pid)")
            IAPV4Impl.onPurchaseFinish(result, null, listener)
        }
    }

    private fun finishRestoreTransaction(restoreListener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] OppoStore finish restore transaction")
        val receiptList = ArrayList<IAPV4.IAPV4Receipt>()
        // Walks every stored transaction again; Oppo entries that fail to parse or lack product
        // info are logged and skipped but stay in TransactionInfo.
        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == IAPV4Type.OPPO_APPMARKET.value) {
                var responseData: OppoStorePurchaseInfo? = null
                try {
                    responseData = OppoStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] OppoStore invalid response data: $e")
                }
                val productInfo = getProductInfo(transaction.marketPid)
                if (productInfo == null || responseData == null) {
                    LoggerImpl.w("[HiveIAP] OppoStore invalid response data")
                } else {
                    val receipt = OppoStoreReceipt(productInfo, responseData, transaction.additionalInfo ?: "")
                    receiptList.add(receipt)
                }
            }
        }

        // If every Oppo entry proved invalid, the caller gets RESTORE_NOT_OWNED even though
        // restore found stored transactions.
        if (receiptList.isEmpty()) {
            LoggerImpl.i("[HiveIAP] OppoStore restore not owned.")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "(OppoStore restore not owned)"), null, restoreListener)
        } else {
            // Restored receipts stay in TransactionInfo; transactionFinish removes them one pid at
            // a time.
            isRestoring = false
            LoggerImpl.i("[HiveIAP] OppoStore restore success: " + receiptList.size)
            // The message holds the receipt count, e.g. two valid stored purchases give "restore
            // success: 2".
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OppoStore restore success: " + receiptList.size), receiptList, restoreListener)
        }
    }
}
