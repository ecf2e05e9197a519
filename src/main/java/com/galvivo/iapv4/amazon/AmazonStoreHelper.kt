/*
 * Wraps the Amazon in-app purchasing service, whose results arrive asynchronously through the
 * PurchasingListener callbacks this class implements. Each public request stores one callback in a
 * field and then calls PurchasingService. The matching callback invokes that stored callback and
 * clears it. Only one request of each kind is tracked, so a second call made before the answer
 * replaces the first listener. Receipts from purchases and purchase updates are kept in an
 * in-memory inventory keyed by receipt id. onPause and onResume drive a timeout that reports a
 * purchase still pending after resuming as failed.
 */
package com.galvivo.iapv4.amazon

import android.os.Handler
import android.os.Looper
import com.amazon.a.a.f.a_2
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl

class AmazonStoreHelper : PurchasingListener {

    /**
     * Set by onPause and cleared by onResume; while it is true, the delayed timeout check in
     * onResume does nothing.
     */
    private var isPause = false
    /**
     * Receipts keyed by receipt id. A successful purchase or a non-canceled update adds one; a
     * cancellation or notifyFulfillment removes it. getPurchaseUpdates hands out a copy of the
     * values.
     */
    private val inventory = mutableMapOf<String, Receipt>()

    /**
     * Filled by a successful onUserDataResponse and copied into synthesized failed purchase
     * responses.
     */
    var currentAmazonUserId: String? = null
    var currentMarketPlace: String? = null

    private var innerGetProductDataListener: ((ProductDataResponse) -> Unit)? = null
    /**
     * Collects product data across the 100-SKU batches of getProductData.
     */
    private var innerGetProductResponse: ProductDataResponse? = null

    private var purchaseListener: ((PurchaseResponse) -> Unit)? = null
    private var purchaseUpdateListener: ((PurchaseUpdatesResponse, List<Receipt>) -> Unit)? = null

    /**
     * Registers as listener first, since responses reach only a registered listener, then requests
     * user data and purchase updates. No update listener is set yet, so those receipts only fill
     * the inventory.
     */
    init {
        PurchasingService.registerListener(HiveCoreInitProvider.initContext, this)

        a_2.a().onActivityStarted(HiveActivity.recentActivity)
        a_2.a().onActivityResumed(HiveActivity.recentActivity)
        PurchasingService.getUserData()

        PurchasingService.getPurchaseUpdates(false)
    }

    fun getProductData(pidList: List<String>, listener: (ProductDataResponse) -> Unit) {

        // Each PurchasingService query gets at most 100 SKUs, so longer lists go in batches. For
        // example, 250 ids send 100, then recurse with 150, which sends 100 more, and the last 50
        // take the else branch.
        if (pidList.size > 100) {
            LoggerImpl.i("[Amazon] more than 100 PID lists.")

            val partPidList = pidList.filterIndexed { index, _ ->
                index < 100
            }

            // Each batch's products are merged into innerGetProductResponse before the rest of the
            // list is requested; the caller's listener waits for the last batch.
            innerGetProductData(partPidList.toSet(), { response ->
                val _innerGetProductResponse = innerGetProductResponse
                if (_innerGetProductResponse != null) {
                    _innerGetProductResponse.productData.putAll(response.productData)
                    innerGetProductResponse = _innerGetProductResponse
                } else {
                    innerGetProductResponse = response
                }

                val nextPidList = pidList.filterIndexed { index, _ ->
                    index >= 100
                }

                getProductData(nextPidList, listener)
            })
        } else {
            LoggerImpl.i("[Amazon] less than 100 PID lists.")

            // The last or only batch merges into any accumulated response and hands the result to
            // the caller once.
            innerGetProductData(pidList.toSet(), { response ->
                var _innerGetProductResponse = innerGetProductResponse
                if (_innerGetProductResponse == null) {
                    _innerGetProductResponse = response
                } else {
                    _innerGetProductResponse.productData.putAll(response.productData)
                }
                listener(_innerGetProductResponse)
                innerGetProductDataListener = null
            })

        }
    }

    /**
     * Stores the callback that onProductDataResponse invokes; only one is held, so batches run one
     * after another.
     */
    private fun innerGetProductData(pidList: Set<String>, listener: (ProductDataResponse) -> Unit) {
        innerGetProductDataListener = listener
        PurchasingService.getProductData(pidList)
    }

    /**
     * The listener is called once, from onPurchaseResponse or the resume timeout, whichever comes
     * first, and is then cleared.
     */
    fun purchase(sku: String, listener: (PurchaseResponse) -> Unit) {
        purchaseListener = listener
        PurchasingService.purchase(sku)
    }


    /**
     * onPurchaseUpdatesResponse gathers the paged results; this listener gets the whole inventory
     * after the last page.
     */
    fun getPurchaseUpdates(listener: (PurchaseUpdatesResponse, List<Receipt>) -> Unit) {
        purchaseUpdateListener = listener
        PurchasingService.getPurchaseUpdates(false)
    }

    fun notifyFulfillment(receiptId: String) {
        // Drops the receipt locally so later inventory snapshots no longer include it.
        inventory.remove(receiptId)
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED)
    }

    fun onResume() {
        isPause = false
        PurchasingService.getUserData()
        PurchasingService.getPurchaseUpdates(false)


        if (purchaseListener != null) {
            // A purchase still pending 5 seconds after resuming is reported as failed.
            Handler(Looper.getMainLooper()).postDelayed({
                // Skipped if onPause came first. A real onPurchaseResponse in the meantime clears
                // purchaseListener, so let does nothing.
                if (isPause) return@postDelayed
                purchaseListener?.let {
                    // The synthesized response has a new RequestId, FAILED status and the cached
                    // user id and marketplace, which stay null if user data never arrived.
                    val purchaseResponseBuilder = PurchaseResponseBuilder()
                    purchaseResponseBuilder.setRequestId(RequestId())
                    purchaseResponseBuilder.setRequestStatus(PurchaseResponse.RequestStatus.FAILED)
                    val userDataBuilder = UserDataBuilder()
                    userDataBuilder.setUserId(currentAmazonUserId)
                    userDataBuilder.setMarketplace(currentMarketPlace)
                    purchaseResponseBuilder.setUserData(userDataBuilder.build())

                    it.invoke(purchaseResponseBuilder.build())
                    purchaseListener = null
                }
            }, 5000)
        }
    }

    fun onPause() {
        isPause = true
    }

    /**
     * Only success updates the cached user id and marketplace; a failure is logged and keeps the
     * earlier values.
     */
    override fun onUserDataResponse(response: UserDataResponse) {
        when (response.requestStatus) {
            UserDataResponse.RequestStatus.SUCCESSFUL -> {
                currentAmazonUserId = response.userData.userId
                currentMarketPlace = response.userData.marketplace

                LoggerImpl.i(
                    "[HiveIAP] Amazon onUserDataResponse - \nuser id: ${currentAmazonUserId}\nmarket place: ${currentMarketPlace}"
                )
            }
            else -> {
                LoggerImpl.w(
                    "[HiveIAP] Amazon onUserDataResponse failed. statue code: ${response.requestStatus}"
                )
            }

        }

    }

    override fun onProductDataResponse(response: ProductDataResponse) {
        LoggerImpl.i("[HiveIAP] Amazon onProductDataResponse: $response")
        // With no stored listener, the response is only logged.
        innerGetProductDataListener?.invoke(response)
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        LoggerImpl.i("[HiveIAP] Amazon onPurchaseResponse: $response")

        // The receipt is stored only on success. The listener gets every status and is then
        // cleared, so the resume timeout cannot report this purchase again.
        if (response.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            inventory[response.receipt.receiptId] = response.receipt
        }

        purchaseListener?.let {
            it.invoke(response)
            purchaseListener = null
        }
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        LoggerImpl.i("[HiveIAP] Amazon onPurchaseUpdatesResponse: $response")

        if(response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL){
            // A null or empty receipt list changes nothing. Canceled receipts are removed; others
            // are stored or replaced by receipt id.
            when(response.receipts.isNullOrEmpty()){
                true ->{

                }
                else->{
                    response.receipts.forEach {
                        when(it.isCanceled){
                            true -> inventory.remove(it.receiptId)
                            else->{
                                inventory[it.receiptId] = it
                            }
                        }
                    }
                }
            }
        }

        // While hasMore is true, the next page is requested and the listener waits. This check
        // also runs for unsuccessful responses. On the last page the listener receives a mutable
        // copy of all inventory receipts, including earlier purchases, and is cleared.
        when(response.hasMore()){
            true ->{
                PurchasingService.getPurchaseUpdates(false)
            }
            else ->{
                purchaseUpdateListener?.let {
                    it.invoke(response, inventory.values.toMutableList())
                    purchaseUpdateListener = null
                }
            }
        }
    }
}
