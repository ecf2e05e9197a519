/*
 * Adapts the Xiaomi game center payment SDK to the shared BaseMarketAPI flow. marketConnect
 * creates the helper and marks the market initialized only when the SDK class loads and at least
 * one pid list is non-empty. purchase and restore turn away overlapping calls through two shared
 * flags, and a successful payment is stored as a pending transaction in IAPV4Impl.TransactionInfo.
 * restore rebuilds receipts from those stored transactions, while transactionFinish and
 * transactionMultiFinish remove them and clear both flags. marketConnect must run before purchase,
 * because it assigns the lateinit helper that purchase reads.
 */
package com.galvivo.iapv4.xiaomi

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.xiaomi.gamecenter.sdk.MiCommplatform
import org.json.JSONException
import org.json.JSONObject

internal object XiaomiStore : BaseMarketAPI() {
    /**
     * Assigned anew by each marketConnect call; reading it before that throws
     * UninitializedPropertyAccessException, which purchase would hit at its sign-in check.
     */
    internal lateinit var xiaomiStoreHelper: XiaomiStoreHelper

    /**
     * Set when miUniPay is launched and cleared in its callback or by either transaction-finish
     * method; while it is true, both purchase and restore answer IN_PROGRESS.
     */
    private var isPurchasing = false
    /**
     * Set by restore when a stored Xiaomi transaction exists, and cleared when
     * finishRestoreTransaction reports or a transaction is finished.
     */
    private var isRestoring = false

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore marketConnect")

        xiaomiStoreHelper = XiaomiStoreHelper()

        // The same single-type list is passed on every outcome, so the listener always learns
        // which market was attempted.
        val marketTypeList = arrayListOf(IAPV4.IAPV4Type.XIAOMI_APPSTORE)

        // Only checks that the SDK class can be loaded, not that a user is signed in; sign-in is
        // checked on each purchase.
        if (xiaomiStoreHelper.checkXiaomiSDKAvailable().not()) {
            LoggerImpl.e("[HiveIAP] XiaomiStore checkXiaomiSDKAvailable is false.")

            isInitialized = false

            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] XiaomiStore initialize not supported market"), marketTypeList)
            return
        }

        // Consumables or subscriptions alone are enough, and only both lists being empty fails,
        // reported with the NETWORK result.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] XiaomiStore pids is nothing.")

            isInitialized = false

            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] XiaomiStore pids is nothing"), marketTypeList)
            return
        }

        // Only consumable pids are logged; subscription pids are not listed.
        for (pid in market.marketPidList) {
            LoggerImpl.i(null, "[HiveIAP] XiaomiStore pid : $pid")
        }

        isInitialized = true

        listener.onIAPV4MarketInfo(ResultAPI(), marketTypeList)
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore getProductInfo")

        // Delegates entirely to the base class's internalProductInfo, passing an empty list.
        internalProductInfo("XiaomiStore", arrayListOf(), listener)
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        // The checks run in order: an active purchase wins over an active restore, and both win
        // over sign-in, so a signed-out user in the middle of a purchase gets
        // IAPV4InProgressPurchasing.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] XiaomiStore purchase error: now Purchasing!")

            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] XiaomiStore purchase error: now Purchasing!"), null, listener)
            return
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] XiaomiStore purchase error: now Restoring!")

            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] XiaomiStore purchase error: now Restoring!"), null, listener)
            return
        } else if (xiaomiStoreHelper.checkMiLogin().not()) {
            LoggerImpl.e("[HiveIAP] XiaomiStore purchase error: need Xiaomi SignIn")

            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPV4NeedSignIn, "[HiveIAP] XiaomiStore purchase error: need Xiaomi SignIn"), null, listener)
            return
        }

        LoggerImpl.d("[HiveIAP] XiaomiStore purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore restore")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] XiaomiStore restore error: now Purchasing!")

            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] XiaomiStore restore error: now Purchasing!"), null, listener)
            return
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] XiaomiStore restore error: now Restoring!")

            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] XiaomiStore restore error: now Restoring!"), null, listener)
            return
        }

        // Scans every stored transaction, and any Xiaomi entry sets isRestoring, which both blocks
        // new purchases and selects the branch below.
        for (info in IAPV4Impl.TransactionInfo.get()) {
            if (info.marketId == IAPV4.IAPV4Type.XIAOMI_APPSTORE.value) {
                isRestoring = true
            }
        }
        if (isRestoring) {
            // isRestoring is cleared inside finishRestoreTransaction on both of its outcomes.
            finishRestoreTransaction(listener)
        } else {
            LoggerImpl.i("[HiveIAP] XiaomiStore restore transaction is nothing")

            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] XiaomiStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener)
        }
    }

    private fun internalPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        // A pid with no product info yields null and falls to the INVALID_PARAM branch below, as
        // does a blank pid.
        val productInfo = getProductInfo(marketPid)

        LoggerImpl.i("[HiveIAP] XiaomiStore purchase marketPid: $marketPid")

        if (marketPid.isNotBlank() && productInfo != null) {
            // Set before the SDK payment starts so that a repeated call is rejected, and cleared
            // only inside the callback.
            isPurchasing = true

            // The count is fixed at 1, and the helper gives each call a fresh random cpOrderId,
            // which later goes into the receipt JSON.
            val miBuyInfo = xiaomiStoreHelper.createMiBuyInfo(marketPid, 1)
            // Read before payment starts, so it reflects the Xiaomi account at launch; it is null
            // if the SDK has no account info.
            val xiaomiUid = xiaomiStoreHelper.xiaomiUid

            LoggerImpl.d("[HiveIAP] XiaomiStore internalPurchase cpOrderId ${miBuyInfo.cpOrderId}, xiaomiUid $xiaomiUid")

            // The payment UI runs on the most recent activity, and the callback receives only an
            // int code.
            MiCommplatform.getInstance().miUniPay(HiveActivity.recentActivity, miBuyInfo) { responseCode ->
                // 0 means the payment succeeded
                if (responseCode == 0) {

                    // The receipt is JSON built here from the order data and account ids, not data
                    // returned by the SDK; a null account uid or vid becomes an empty string.
                    val json = JSONObject()
                    try {
                        json.put(HiveKeys.KEY_cpOrderId, miBuyInfo.cpOrderId)
                        json.put(HiveKeys.KEY_uid, HiveLifecycle.account.uid ?: "")
                        json.put(HiveKeys.KEY_vid, HiveLifecycle.account.vid ?: "")
                        json.put(HiveKeys.KEY_productCode, miBuyInfo.productCode)
                        json.put(HiveKeys.KEY_xiaomiUid, xiaomiUid)

                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }

                    // Parses the JSON back; its vid feeds purchaseVid, and its originalJson
                    // becomes the stored receipt that restore and transactionFinish parse again.
                    val xiaomiStorePurchaseInfo = XiaomiStorePurchaseInfo(json.toString())

                    val transaction = IAPV4Impl.TransactionInfo.Transaction(IAPV4.IAPV4Type.XIAOMI_APPSTORE.value, marketPid).apply {
                        serverId = Configuration.serverId
                        this.additionalInfo = additionalInfo
                        purchaseVid = xiaomiStorePurchaseInfo.vid
                        receipt = xiaomiStorePurchaseInfo.originalJson
                    }

                    // The transaction is stored before success is reported, so restore can rebuild
                    // it if transactionFinish is never called.
                    IAPV4Impl.TransactionInfo.add(transaction)

                    val receipt = XiaomiStoreReceipt(productInfo, xiaomiStorePurchaseInfo, additionalInfo)
                    IAPV4Impl.onPurchaseFinish(ResultAPI(), receipt, listener)

                } else {
                    // The raw SDK code is appended to the message; for example, a code of 5 gives
                    // "purchase failed. 5".
                    val resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] XiaomiStore purchase failed. $responseCode")

                    IAPV4Impl.onPurchaseFinish(resultApi, null, listener)
                }

                // Runs after either outcome, so one finished payment reopens both purchase and
                // restore.
                isPurchasing = false
            }
        } else {
            LoggerImpl.w("[HiveIAP] XiaomiStore purchase error: need product info for market pid: $marketPid")

            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] XiaomiStore purchase error: need product info for market pid"), null, listener)
        }
    }

    private fun finishRestoreTransaction(restoreListener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore finish restore transaction")

        // Collects receipts for Xiaomi transactions only; an entry whose receipt fails to parse or
        // whose pid has no product info is skipped but not removed.
        val list = arrayListOf<IAPV4.IAPV4Receipt>()
        for (transaction in IAPV4Impl.TransactionInfo.get()) {
            if (transaction.marketId == IAPV4.IAPV4Type.XIAOMI_APPSTORE.value) {
                var xiaomiStorePurchaseInfo: XiaomiStorePurchaseInfo? = null

                try {
                    // Any exception while parsing the stored receipt leaves the value null, so the
                    // entry is skipped below.
                    xiaomiStorePurchaseInfo = XiaomiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid response data: $e")
                }

                val productInfo = getProductInfo(transaction.marketPid)
                if (productInfo == null || xiaomiStorePurchaseInfo == null) {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid response data")
                    continue
                }

                // A null additionalInfo becomes an empty string here, while the purchase path
                // passes it on as given.
                val receipt = XiaomiStoreReceipt(productInfo, xiaomiStorePurchaseInfo, transaction.additionalInfo ?: "")

                list.add(receipt)
            }
        }

        // Reached when every matching transaction was skipped, so a restore can report not owned
        // even though Xiaomi transactions are stored.
        if (list.isEmpty()) {
            // 복원된 정보가 없을 때
            LoggerImpl.i("[HiveIAP] XiaomiStore restore not owned.")

            isRestoring = false

            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] XiaomiStore restore not owned"), null, restoreListener)
            return
        }

        isRestoring = false
        LoggerImpl.i("[HiveIAP] XiaomiStore restore success: ${list.size}")
        // For example, two stored Xiaomi transactions with one unparsable receipt give a success
        // carrying one receipt and the message "restore success: 1".
        IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] XiaomiStore restore success: ${list.size}"), list, restoreListener)
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore transactionFinish : $marketPid")

        var resultApi: ResultAPI
        var receipt: XiaomiStoreReceipt? = null

        // Looks up the stored transaction by the Xiaomi market id and the given pid.
        val transaction = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.XIAOMI_APPSTORE.value, marketPid)
        if (transaction != null) {
            var xiaomiStorePurchaseInfo: XiaomiStorePurchaseInfo? = null

            try {
                xiaomiStorePurchaseInfo = XiaomiStorePurchaseInfo(transaction.receipt)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data: $e")
            }
            val productInfo = getProductInfo(transaction.marketPid)

            // A bad receipt or a missing product still reports an error, but the transaction is
            // removed below in either case, so restore will not offer it again.
            if (productInfo == null || xiaomiStorePurchaseInfo == null) {
                LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data")

                resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore invalid response data")
            } else {
                LoggerImpl.dL("[HiveIAP] XiaomiStore transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] XiaomiStore transaction consume : ${transaction.marketPid}")

                resultApi = ResultAPI()
                receipt = XiaomiStoreReceipt(productInfo, xiaomiStorePurchaseInfo, transaction.additionalInfo ?: "")
            }

            IAPV4Impl.TransactionInfo.remove(transaction)
        } else {
            LoggerImpl.w("[HiveIAP] XiaomiStore transactionFinish consume - not owned purchase item : $marketPid")

            resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore transactionFinish - not owned purchase item : $marketPid")
        }

        // Both flags are cleared unconditionally, even when no transaction was found.
        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionFinish(resultApi, marketPid, receipt, listener)
    }

    /**
     * Handles each pid on its own, by the same rules as transactionFinish, and keeps resultList
     * and receiptList aligned by index with marketPidList, with a null receipt wherever a pid
     * failed.
     */
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore transactionMultiFinish")

        var resultApi: ResultAPI
        val resultList = arrayListOf<ResultAPI>()
        val receiptList = arrayListOf<IAPV4.IAPV4Receipt?>()

        for (marketPid in marketPidList) {
            LoggerImpl.d("[HiveIAP] XiaomiStore transactionMultiFinish : $marketPid")

            val transaction = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.XIAOMI_APPSTORE.value, marketPid)

            var receipt: XiaomiStoreReceipt? = null
            if (transaction != null) {
                var xiaomiStorePurchaseInfo: XiaomiStorePurchaseInfo? = null

                try {
                    xiaomiStorePurchaseInfo = XiaomiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data: $e")
                }

                val googlePlayProductInfo = getProductInfo(transaction.marketPid)

                if (googlePlayProductInfo == null || xiaomiStorePurchaseInfo == null) {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data")

                    resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore invalid response data")

                } else {
                    LoggerImpl.dL("[HiveIAP] XiaomiStore transaction consume : $transaction")
                    LoggerImpl.dR("[HiveIAP] XiaomiStore transaction consume : ")

                    resultApi = ResultAPI()
                    receipt = XiaomiStoreReceipt(googlePlayProductInfo, xiaomiStorePurchaseInfo, transaction.additionalInfo ?: "")
                }

                IAPV4Impl.TransactionInfo.remove(transaction)
            } else {
                LoggerImpl.w("[HiveIAP] XiaomiStore transactionFinish consume - not owned purchase item : $marketPid")

                resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore transactionFinish - not owned purchase item : $marketPid")
            }

            // Added once per pid on every branch, which keeps the three lists the same length; for
            // example, pids [a, b] with only a stored give results [success, RESPONSE_FAIL] and
            // receipts [receipt, null].
            resultList.add(resultApi)
            receiptList.add(receipt)
        }

        // Cleared once after the loop, even when the pid list is empty.
        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionMultiFinish(resultList, marketPidList, receiptList, listener)
    }
}
