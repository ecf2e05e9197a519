/*
 * Runs a repayment gate that checks, on an IO coroutine, whether the account has refunded
 * purchases that must be paid back before the game may start, and shows a repayment screen when it
 * does. Construction starts the server check, connects to the market, loads product info, builds
 * the list of items and replays any pending purchases, then sets the init flag on the main thread.
 * A show call made before that point is stored as a pending listener and replayed once init is
 * set. Each repayment goes through voidPurchase, server verification and, on success, transaction
 * finish, and the screen is refreshed afterwards.
 */
package com.galvivo.repayment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.iapv4.RefundInfo
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.repayment.RepaymentUi
import com.galvivo.ui.repayment.model.RepaymentItem
import com.galvivo.ui.repayment.model.RepaymentListener
import com.galvivo.ui.repayment.model.RepaymentState
import com.galvivo.ui.repayment.source.RepaymentSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Starts its whole loading sequence from the init block, so creating an instance already begins
 * network and market calls; the account defaults to the current lifecycle account.
 */
internal class Repayment(
    val activity: Activity,
    val account: HiveLifecycle.HiveAccount = HiveLifecycle.account,
) {
    private val dataSource = RepaymentSource()
    /**
     * The UI reads the same dataSource instance that createSource results are copied into by
     * setTo, so changes made through dataSource are what refresh displays.
     */
    private val repaymentUi = RepaymentUi(activity, dataSource)
    /**
     * Forwards lifecycle and activity-result events of the repayment screen to the purchase
     * implementation; it is attached only while a repayment purchase runs from that screen.
     */
    private val repaymentUiActivityLifecycle = object : OnActivityLifecycle() {
        override fun onStart(activity: Activity) = IAPV4Impl.onStart(activity)
        override fun onResume(activity: Activity) = IAPV4Impl.onResume(activity)
        override fun onPause(activity: Activity) = IAPV4Impl.onPause(activity)
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
            IAPV4Impl.onActivityResult(activity, requestCode, resultCode, data)
    }
    
    /**
     * Read and written on the main thread only, together with showListener, which keeps the
     * check-then-store in show consistent with the init block.
     */
    private var init = false
    private var showListener: (() -> Unit)? = null
    
    /**
     * Keyed by market product id, so a later product with the same id replaces an earlier one.
     */
    private var productMap = hashMapOf<String, IAPV4.IAPV4Product>()
    
    /**
     * Stays true until the refund response is read; an absent or empty refund list sets it false.
     */
    private var isRequireRepayment = true
    
    init {
        CoroutineScope(Dispatchers.IO).launch {
            LoggerImpl.d("[Repayment] init")
            
            // The request is repeated until it stops reporting failure, with no upper bound on
            // attempts.
            var refundInfoRespons = getRefundInfo() // false 를 받으면 재시도
            while (refundInfoRespons.isFailure) {
                // The wait uses the connect timeout in milliseconds, for example 10 seconds gives
                // a 10000 ms pause between attempts.
                delay(Configuration.connectTimeoutSeconds * 1000L)
                refundInfoRespons = getRefundInfo()
            }
            
            isRequireRepayment = refundInfoRespons.refundList?.length()?.let { it > 0 } ?: false
            
            // With nothing to repay, a pending listener is invoked directly so the game starts
            // without the screen ever being built.
            if (!isRequireRepayment) {
                withContext(Dispatchers.Main) {
                    init = true
                    showListener?.let { e ->
                        e()
                    }
                }
                return@launch
            }
            
            // The market must be connected before product info is requested, and products must be
            // loaded before createSource, because createSource reads productMap to decide which
            // items are payable.
            iapV4marketConnect()
            // A null product list leaves the previous, initially empty, map in place, which makes
            // every item unpayable.
            iapV4getProductInfo()?.let { productMap = it }
            
            createSource(IAPV4.getSelectedMarket(), refundInfoRespons)?.let {
                dataSource.setTo(it)
            }
            // Replays purchases that are already in the restore list so they can be verified
            // before the screen is first shown.
            restoreRepayment()
            
            // init must be set before calling show, otherwise show would only store the listener
            // again and the screen would never open.
            withContext(Dispatchers.Main) {
                init = true
                showListener?.let {
                    show(it)
                }
            }
        }
    }
    
    fun show(startGameListener: () -> Unit) {
        LoggerImpl.i("[Repayment] show")
        
        // Before loading finishes only the latest listener is kept; a second early call replaces
        // the first.
        if (init) {
            showListener = null
            repaymentUi.show(object : RepaymentListener {
                override fun onRepayment(item: RepaymentItem) {
                    LoggerImpl.i("[Repayment] onRepayment")
                    
                    // While the purchase runs, the launched screen becomes the recent activity and
                    // receives purchase lifecycle events.
                    repaymentUi.lunchActivity?.let {
                        HiveActivity.setRecentActivity(it)
                        repaymentUi.activityLifecycle = repaymentUiActivityLifecycle
                    }
                    
                    repayment(item)
                }
                
                override fun onInquiry(url: String) {
                    LoggerImpl.i("[Repayment] onInquiry")
                    if (url.isNotBlank()) {
                        startActivityCatching(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }) { it.printStackTrace() }
                    }
                }
                
                override fun onStartGame() {
                    LoggerImpl.i("[Repayment] onStartGame")
                    // Starting the game is ignored until every item is complete, so the screen
                    // stays in front.
                    if (dataSource.isFullComplete()) {
                        LoggerImpl.i("[Repayment] onStartGame - Full Completed")
                        HiveActivity.setRecentActivity(activity)
                        repaymentUi.activityLifecycle = null
                        // Posted rather than called directly so the listener runs on the main
                        // looper after the current UI callback returns.
                        Handler(Looper.getMainLooper()).post {
                            startGameListener.invoke()
                        }
                    }
                }
                
                // Closing the screen without finishing reopens it by calling show again with the
                // same listener.
                override fun onDestroy() {
                    LoggerImpl.e("[Repayment] onDestroy")
                    HiveActivity.setRecentActivity(activity)
                    Handler(Looper.getMainLooper()).post {
                        show(startGameListener)
                    }
                }
            })
        } else {
            showListener = startGameListener
        }
    }
    
    private suspend fun iapV4marketConnect(): ArrayList<IAPV4.IAPV4Type>? =
        suspendCancellableCoroutine { continuation ->
            LoggerImpl.d("[Repayment] iapV4marketConnect")
            IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
                    LoggerImpl.d("[Repayment] iapV4marketConnect result: $result")
                    // The callback may fire after cancellation or more than once; checking
                    // isActive makes sure the continuation is resumed at most once.
                    if (continuation.isActive) {
                        continuation.resume(iapV4TypeList)
                    }
                }
            })
        }
    
    private suspend fun iapV4getProductInfo(): HashMap<String, IAPV4.IAPV4Product>? =
        suspendCancellableCoroutine { continuation ->
            LoggerImpl.d("[Repayment] iapV4getProductInfo")
            IAPV4.getProductInfo(object : IAPV4.IAPV4ProductInfoListener {
                override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
                    LoggerImpl.d("[Repayment] iapV4getProductInfo result: $result")
                    if (continuation.isActive) {
                        // Converts the product list into a map keyed by market product id, or
                        // resumes with null when the list is null.
                        continuation.resume(iapV4ProductList?.let { list ->
                            hashMapOf<String, IAPV4.IAPV4Product>().apply {
                                list.forEach {
                                    put(it.marketPid, it)
                                }
                            }
                        })
                    }
                }
            })
        }
    
    /**
     * Returns the result together with the receipt so the caller can tell success apart from
     * errors such as NEED_RESTORE.
     */
    internal suspend fun iapV4voidPurchase(marketPid: String): Pair<ResultAPI, IAPV4.IAPV4Receipt?> =
        suspendCancellableCoroutine { continuation ->
            LoggerImpl.d("[Repayment] iapV4voidPurchase: $marketPid")
            IAPV4.voidPurchase(marketPid, null, object : IAPV4.IAPV4PurchaseListener {
                override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) {
                    LoggerImpl.d("[Repayment] iapV4voidPurchase result: $result")
                    if (continuation.isActive) {
                        continuation.resume(Pair(result, iapV4Receipt))
                    }
                }
            })
        }
    
    private suspend fun iapV4voidRestore(): ArrayList<IAPV4.IAPV4Receipt>? =
        suspendCancellableCoroutine { continuation ->
            LoggerImpl.d("[Repayment] iapV4voidRestore")
            IAPV4.voidRestore(object : IAPV4.IAPV4RestoreListener {
                override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?) {
                    LoggerImpl.d("[Repayment] iapV4voidRestore result: $result")
                    if (continuation.isActive) {
                        continuation.resume(iapv4ReceiptList)
                    }
                }
            })
        }
    
    /**
     * Does not suspend; the finish result is only logged and is not awaited.
     */
    private fun iapV4voidTransactionFinish(marketPid: String) {
        LoggerImpl.d("[Repayment] iapV4voidTransactionFinish: $marketPid")
        IAPV4.voidTransactionFinish(marketPid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                LoggerImpl.d("[Repayment] iapV4voidTransactionFinish result: $result")
            }
        })
    }
    
    private suspend fun getRefundInfo(): RefundInfo.RefundInfoResponse {
        LoggerImpl.d("[Repayment] getRefundInfo")
        return RepaymentNetwork.refundInfo(account)
    }
    
    private fun createSource(selectedMarket: IAPV4.IAPV4Type, refundInfoRespons: RefundInfo.RefundInfoResponse): RepaymentSource? {
        LoggerImpl.d("[Repayment] createSource")
        
        // A failed response yields null, and the init block then leaves dataSource unchanged.
        if (refundInfoRespons.isSuccess) {
            val repaymentItemList = ArrayList<RepaymentItem>()
            refundInfoRespons.refundList?.let { refundList ->
                for (i in 0..refundList.length()) {
                    try {
                        // Entries that are not JSON objects are skipped, and an entry missing a
                        // required key throws and is logged by the catch, so one bad entry never
                        // drops the rest.
                        val refundObject = refundList.optJSONObject(i) ?: continue
                        
                        val refundIdx = refundObject.getInt("refund_idx")
                        val marketId = refundObject.getInt("market_id")
                        val marketName = IAPV4.IAPV4Type.findValue(marketId).displayName
                        val marketPid = refundObject.getString("market_pid")
                        val refundTime = refundObject.getString("refund_time")
                        
                        // A product is matched only for the currently selected market, so an entry
                        // with market_id 2 while market 1 is selected always ends up Impossible.
                        val product = if (marketId == selectedMarket.value) productMap[marketPid] else null
                        
                        var title = ""
                        var price = ""
                        // An item becomes Require only when a product was found; otherwise it
                        // keeps an empty price and the non-payable title.
                        var repaymentState = RepaymentState.Impossible
                        if (product != null) {
                            title = product.title
                            price = product.displayPrice
                            repaymentState = RepaymentState.Require
                        } else {
                            title = activity.getString(R.string.hive_repayment_non_payable_product)
                        }
                        
                        RepaymentItem(refundIdx, marketId, marketName, marketPid, title, price, refundTime, repaymentState).let {
                            LoggerImpl.d("[Repayment] createSource - RepaymentItem : $it")
                            repaymentItemList.add(it)
                        }
                    } catch (e: Throwable) {
                        LoggerImpl.w("[Repayment] createSource exception : $e")
                    }
                }
            }
            // The user id falls back from vid to uid and then to an empty string.
            return RepaymentSource(
                selectedMarket.value,
                refundInfoRespons.customerSite,
                account.vid ?: account.uid ?: "",
                repaymentItemList,
                refundInfoRespons.guideTitle,
                refundInfoRespons.guideContent
            )
        }
        return null
    }
    
    private fun repayment(item: RepaymentItem) {
        LoggerImpl.d("[Repayment] repayment")
        CoroutineScope(Dispatchers.IO).launch {
            // Items that cannot be paid only trigger a refresh, with no purchase started.
            if (item.state != RepaymentState.Require) {
                repaymentUi.refresh()
                return@launch
            }
            
            iapV4voidPurchase(item.marketPid).let { (result, receipt) ->
                if (result.isSuccess()) {
                    receipt?.let {
                        verifyRepayment(it, item)
                    }
                } else {
                    // NEED_RESTORE means the purchase already exists unfinished, so it is
                    // recovered through the restore path rather than bought again.
                    if (result.errorCode == ResultAPI.NEED_RESTORE) {
                        restoreRepayment()
                    }
                }
            }
            
            repaymentUi.refresh()
        }
    }
    
    internal suspend fun verifyRepayment(receipt: IAPV4.IAPV4Receipt, selectedItem: RepaymentItem? = null) {
        LoggerImpl.d("[Repayment] verifyRepayment")
        // Uses the item the user picked when the data source knows it; otherwise, for restored
        // receipts, it looks up a Require item by the receipt's product id, and it stops with a
        // warning if neither matches.
        val item = dataSource.getItem(selectedItem)
            ?: dataSource.getRequireItem(receipt.product.marketPid)
            ?: run {
                LoggerImpl.w("[Repayment] verifyRepayment - not found item : $receipt")
                return
            }
        
        RepaymentNetwork.verifyRepayment(account, item, receipt, false).let { response ->
            if (response.isSuccess) {
                LoggerImpl.d("[Repayment] verifyRepayment - complete : $item")
                dataSource.changeItemState(item, RepaymentState.Complete)
                // The market transaction is finished only after the server confirms it; on failure
                // it stays unfinished and the item is marked Impossible.
                iapV4voidTransactionFinish(item.marketPid)
            } else {
                LoggerImpl.w("[Repayment] verifyRepayment - impossible : $item")
                dataSource.changeItemState(item, RepaymentState.Impossible)
            }
        }
    }
    
    internal suspend fun restoreRepayment() {
        LoggerImpl.d("[Repayment] restoreRepayment")
        // Each restored receipt is verified in turn, and a null list does nothing.
        iapV4voidRestore()?.let { receiptList ->
            receiptList.forEach {
                    verifyRepayment(it)
            }
        }
    }
}
