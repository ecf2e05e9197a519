/*
 * Connects the app's in-app purchase layer to Google Play Billing for one-time ("inapp") products.
 * initialize connects through PlayStoreHelper and caches product details in playStoreProducts,
 * keyed by market product id; getShopInfo, purchase and restore all read that cache. purchase
 * starts the billing flow and passes its outcome to finishPurchase. finishPurchase either logs a
 * failure to the server or sends the receipt for verification, then consumes the item and reports
 * through IAPV2Impl.onPurchaseFinish. restore checks each owned purchase with the server, consumes
 * the accepted ones and reports through IAPV2Impl.onRestoreFinish. The isPurchasing and
 * isRestoring flags stop purchase and restore from overlapping, and onDestroy resets them.
 */
package com.galvivo.iapv2.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.google.PlayStoreHelper
import com.galvivo.iapv4.google.PlayStoreProduct
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.IAPV2Impl

/**
 * As a Kotlin object there is one instance per process, so the product cache and the progress
 * flags are shared by every caller.
 */
object PlayStore : IAPV2BaseMarketAPI() {

  private const val TAG = "[HiveIAP]"

  /**
   * Network and billing waits run on this dispatcher, so the public methods return before their
   * listeners are called.
   */
  private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
  private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

  init {
    LoggerImpl.d("$TAG create PlayStore")
  }

  /**
   * The helper is built when the object is first initialized, so recentActivity is read at that
   * moment. The trailing lambda is the helper's callback; when the helper invokes it, a fixed
   * update URI is sent to the lifecycle URI handler.
   */
  private val playStoreHelper = PlayStoreHelper(HiveActivity.recentActivity){
    HiveLifecycle.onProcessUri("interwork://hive/iapupdated")
  }

  /**
   * Keys are ProductDetails.productId values and are written only by initialize. Entries are never
   * removed, so a later initialize overwrites entries but does not drop them.
   */
  private val playStoreProducts: HashMap<String, PlayStoreProduct> = HashMap()

  /**
   * Set by purchase once its checks pass and cleared by each completion branch of finishPurchase.
   * isRestoring is set by restore and cleared by its coroutine; purchase and restore each refuse
   * to start while either flag is true.
   */
  private var isPurchasing: Boolean = false
  private var isRestoring: Boolean = false

  override fun onResume(activity: Activity) {
    super.onResume(activity)
    LoggerImpl.d("$TAG PlayStore resume")
    playStoreHelper.onResume()
  }

  /**
   * Teardown runs in the reverse order of onResume: the helper pauses before the base class does.
   */
  override fun onPause(activity: Activity) {
    LoggerImpl.d("$TAG PlayStore pause")
    playStoreHelper.onPause()
    super.onPause(activity)
  }

  override fun onDestroy(activity: Activity) {
    LoggerImpl.d("$TAG PlayStore destroy")
    // Clearing isInitialized makes the next initialize query product details again instead of
    // taking the skip branch.
    isInitialized = false
    isPurchasing = false
    isRestoring = false
    playStoreHelper.onDestroy()
    super.onDestroy(activity)
  }

  override fun initialize(listener: IAP.IAPMarketInfoListener) {
    LoggerImpl.i("$TAG PlayStore marketConnect")
    // This single-entry list goes with every result this method reports.
    val iapTypeList = arrayListOf<IAP.IAPType>(IAP.IAPType.GOOGLE_PLAYSTORE)

    // An empty pid list fails at once, on the caller's thread, before any connection attempt.
    if (market.marketPidList.isEmpty()) {
      LoggerImpl.e("$TAG PlayStore pids is nothing.")
      isInitialized = false
      listener.onIAPMarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPFailMarketInitialize, "$TAG PlayStore pids is nothing"), iapTypeList)
      return
    }
    for (pid in market.marketPidList) {
      LoggerImpl.i("$TAG PlayStore pid : $pid")
    }

    // Everything below runs in a background coroutine, and initialize returns right away.
    CoroutineScope(defaultDispatcher).launch {
      LoggerImpl.i("$TAG PlayStore starting setup")

      // The connection is awaited on every call, so a repeat call reconnects before it reaches the
      // already-initialized check.
      if(!playStoreHelper.awaitStartConnection()){
        LoggerImpl.w("$TAG PlayStore connection failed")
        isInitialized = false
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreSetupFail, "$TAG PlayStore connection failed"), iapTypeList)
        return@launch
      }

      // A second successful call reports success without querying again, so the cached products
      // stay as they are.
      if(isInitialized){
        LoggerImpl.i("$TAG PlayStore was isInitialized, skip.")
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "$TAG PlayStore success (skip)"), iapTypeList)
        return@launch
      }

      val list = ArrayList<String>()
      for (pid in market.marketPidList) {
        list.add(pid)
      }
      // A null result means the query failed. An empty list is not null: it falls through to
      // success with nothing cached.
      val productDetails = playStoreHelper.awaitQueryConsumableProductDetails(list)

      if (productDetails == null) {
        LoggerImpl.w("$TAG PlayStore consumable query product detail error")
        isInitialized = false
        withContext(mainDispatcher) {
          listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreQueryInventoryFail, "$TAG PlayStore consumable query product detail error"), iapTypeList)
        }
        return@launch
      }

      // Products with the same productId overwrite each other. The last one returned wins.
      for (details in productDetails) {
        val productId = details.productId
        playStoreProducts[productId] = PlayStoreProduct(details)
        LoggerImpl.d("$TAG PlayStore consumable playStoreProducts[" + details.productId + "]: " + details)
      }

      // Only logs. A configured pid that the store did not return does not fail initialization,
      // but a later purchase of it fails with IAPNeedShopInitialize.
      for (pid in market.marketPidList) {
        if (playStoreProducts.containsKey(pid)) {
          LoggerImpl.d("$TAG PlayStore consumable playStoreProducts[" + pid + "]: " + playStoreProducts[pid])
        } else {
          LoggerImpl.d("$TAG PlayStore consumable playStoreProducts[" + pid + "]: does not exist")
        }
      }

      LoggerImpl.i("$TAG PlayStore Query inventory was successful. setup finished.")
      isInitialized = true
      withContext(mainDispatcher) {
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "$TAG PlayStore success"), iapTypeList)
      }
    }
  }

  override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
    LoggerImpl.d("$TAG PlayStore shopInfo")
    // Passes a copy of the cached values. Before a successful initialize this copy is empty.
    internalShopInfo("PlayStore", ArrayList(playStoreProducts.values), locationCode, listener)
  }

  @Synchronized
  override fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener) {
    LoggerImpl.i("$TAG PlayStore purchase: $pid")

    if (isPurchasing) {
      LoggerImpl.e("$TAG PlayStore purchase error: now Purchasing!")
      IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, "$TAG PlayStore purchase error: now Purchasing!"), null, listener)
      return
    }
    if (isRestoring) {
      LoggerImpl.e("$TAG PlayStore purchase error: now Restoring!")
      IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressRestoring, "$TAG PlayStore purchase error: now Restoring!"), null, listener)
      return
    }

    // pid is the game's product id. getProductInfo maps it to an IAP.IAPProduct, and that
    // product's marketPid is the key into playStoreProducts. For example, a game pid whose
    // marketPid is "gem100" is looked up as playStoreProducts["gem100"].
    val iapProduct = getProductInfo(pid)
    val playStoreProduct = playStoreProducts[iapProduct?.marketPid]
    val productDetails = playStoreProduct?.productDetails

    // A break anywhere in the chain (blank pid, unknown game product, uncached market product, no
    // details) rejects the call before any flag is set.
    if (pid.isBlank() || iapProduct == null || playStoreProduct == null || productDetails == null) {
      LoggerImpl.w("$TAG PlayStore purchase error: need product info for pid: $pid")
      IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPNeedShopInitialize, "$TAG PlayStore purchase error: need product info for pid"), null, listener)
      return
    }

    LoggerImpl.i("$TAG PlayStore Purchasing: $pid")
    // Set only after validation, so a rejected call cannot block later purchases or restores.
    isPurchasing = true

    // Passes an account identifier that IAPV2Impl derives from the current account. The completion
    // lambda captures both products, so finishPurchase gets them without looking them up again.
    playStoreHelper.purchaseFlow(
      HiveActivity.recentActivity, productDetails, null, IAPV2Impl.getObfuscatedAccountId(HiveLifecycle.getAccount())
    ){ billingResult, purchase ->
      finishPurchase(iapProduct, playStoreProduct, billingResult, purchase, listener)
    }
  }

  @Synchronized
  override fun restore(listener: IAPV2Impl.InternalRestoreListener) {
    // Only one-time products are queried. Subscriptions are not part of this restore.
    val productType = "inapp"
    LoggerImpl.i("$TAG PlayStore $productType restore")

    if (isPurchasing) {
      LoggerImpl.e("$TAG PlayStore $productType restore error: now Purchasing!")
      IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, "$TAG PlayStore restoreSubscription error: now Purchasing!"), null, listener)
      return
    }
    if (isRestoring) {
      LoggerImpl.e("$TAG PlayStore $productType restore error: now Restoring!")
      IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressRestoring, "$TAG PlayStore restoreSubscription error: now Restoring!"), null, listener)
      return
    }

    // Set before the coroutine starts. Each reporting branch inside the coroutine clears it before
    // calling onRestoreFinish.
    isRestoring = true

    CoroutineScope(defaultDispatcher).launch {
      try {
        val (queryProductResult,purchases) = playStoreHelper.queryPurchasesAsync(productType)

        // A non-OK response or a null list ends the restore with IAPFailRestore and returns no
        // products.
        if (queryProductResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
          val errorMsg = "$TAG PlayStore $productType restore queryPurchases failed: ${queryProductResult.responseCode} (${queryProductResult.debugMessage})"
          LoggerImpl.w(errorMsg)
          isRestoring = false
          IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, errorMsg), null, listener)
          return@launch
        }
        LoggerImpl.d("$TAG PlayStore $productType restore query was successful.")
        // Each server-accepted purchase sets this to that response. Each rejected one replaces it
        // only if its errorCode is larger than the current one, so the final value depends on the
        // order of purchases. For example, if a rejection with a larger errorCode follows an
        // acceptance, the rejection is what gets reported.
        var finishRestoreTransactionResult = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "UNKNOWN")

        val responsePurchaseList = ArrayList<Pair<IAP.IAPProduct,String>>()
        for (purchase in purchases) {
          try {
            // Only the first product id of each purchase is used. Purchases with no game product
            // mapped to that market pid are skipped without contacting the server.
            val iapProduct = getProductInfoByMarketPid(purchase?.products?.get(0) ?: "") ?: continue
            var request = JSONObject()
            var keyReceipt = JSONObject()

            // The raw purchase JSON and signature go to the server as the receipt.
            put(keyReceipt, HiveKeys.KEY_purchase_data, purchase?.originalJson)
            put(keyReceipt, HiveKeys.KEY_signature, purchase?.signature)
            put(request, HiveKeys.KEY_receipt, keyReceipt)
            put(request, HiveKeys.KEY_pid, iapProduct.gamePid)
            put(request, HiveKeys.KEY_price, iapProduct.price)
            put(request, HiveKeys.KEY_currency, iapProduct.currency)
            put(request, HiveKeys.KEY_market_pid, purchase?.products?.get(0))
            // Status 1 is also what finishPurchase sends for a successful purchase; it sends 0 for
            // failures. request_type is 2 here and 1 in finishPurchase.
            put(request, HiveKeys.KEY_market_purchase_status, 1)
            put(request, HiveKeys.KEY_request_type, 2)
            put(request, HiveKeys.KEY_server_id, Configuration.getServerId())
            // Restore has no caller-supplied additional info, so an explicit JSON null is sent.
            put(request, HiveKeys.KEY_additionalinfo, JSONObject.NULL)

            // responsePurchaseList is read after the loop. The loop therefore relies on this
            // callback having run before purchaseSync returns.
            IAPV2Network.purchaseSync(request) { resultAPI, _, product, transactionId, isTransactionFinish ->
              LoggerImpl.i("$TAG PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: $resultAPI")
              // A purchase counts as restored only when the server finished the transaction and
              // returned both a product and a non-blank transaction id.
              if (isTransactionFinish && product != null && transactionId != null && transactionId.isNotBlank()) {
                LoggerImpl.i("$TAG PlayStore Restore synchronizedRequestNetworkTask response isTransactionFinish true")
                responsePurchaseList.add(Pair(product, transactionId))
                finishRestoreTransactionResult = resultAPI
              } else {
                if(finishRestoreTransactionResult.errorCode < resultAPI.errorCode){
                  finishRestoreTransactionResult = resultAPI
                }
              }
            }
          } catch (e: Exception) {
            // A failure on one purchase is logged and skipped, and the loop continues with the
            // rest.
            LoggerImpl.w("$TAG PlayStore Restore synchronizedRequestNetworkTask Exception: $e")
          }
        }

        // Also taken when purchases were found but none passed server verification.
        if (responsePurchaseList.isEmpty()) {
          LoggerImpl.i("$TAG PlayStore $productType restore not owned.")
          isRestoring = false
          IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPNothingToRestore, "$TAG PlayStore $productType restore not owned"), null, listener)
          return@launch
        }

        LoggerImpl.i("$TAG PlayStore $productType restore owned. : ${responsePurchaseList.size}")

        // Consuming runs in its own coroutine, outside the query failure handling
        CoroutineScope(defaultDispatcher).launch {
          // The four lists are filled together, so the same index in each list describes the same
          // purchase. Each entry gets an empty flag string.
          val playStoreProductList = ArrayList<MarketProduct>()
          val gameProductList = ArrayList<IAP.IAPProduct>()
          val tansactionList = ArrayList<String>()
          val flagList = ArrayList<String>()

          for(pair in responsePurchaseList){
            // Consumes by the game product's marketPid and returns the billing result together
            // with the consumed purchase.
            val (billingResult,purchase) = playStoreHelper.awaitConsumePurchase(pair.first.marketPid)
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
              LoggerImpl.i("$TAG PlayStore restore awaitConsumePurchase successful")
              val playStoreProduct = playStoreProducts[pair.first.marketPid]
              // A consumed item with no cached product details is left out of all four lists.
              if(playStoreProduct != null){
                playStoreProduct.receipt = purchase?.originalJson
                playStoreProductList.add(playStoreProduct)
                gameProductList.add(pair.first)
                tansactionList.add(pair.second)
                flagList.add("")
              }
            } else {
              LoggerImpl.w("$TAG PlayStore restore transaction consume error")
            }
          }
          LoggerImpl.i("$TAG PlayStore restore consume end: ${responsePurchaseList.size}")

          // Reports the verification result chosen above, not a consume result. If every consume
          // fails, that result is still sent, with empty lists.
          isRestoring = false
          IAPV2Impl.onRestoreFinish(finishRestoreTransactionResult, playStoreProductList, gameProductList, tansactionList, flagList, listener)
        }
      } catch (throwable: Throwable) {
        // Catches errors from the query and the verification loop. The consume coroutine launched
        // above is outside this handler.
        val errorMsg = "$TAG PlayStore $productType restore queryPurchases exception: $throwable"
        LoggerImpl.w(errorMsg)
        isRestoring = false
        IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, errorMsg), null, listener)
      }
    }
  }

  override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
    LoggerImpl.d("$TAG PlayStore balance")
    LoggerImpl.w("$TAG PlayStore balance not supported api")
    // Not supported for this market. The balance is always reported as 0.
    listener.onIAPBalance(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "$TAG PlayStore balance not supported api"), 0)
  }

  override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
    LoggerImpl.d("$TAG PlayStore showPayment")
    LoggerImpl.w("$TAG PlayStore showPayment not supported api")
    listener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "$TAG PlayStore showPayment not supported api"), null)
  }

  override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
    LoggerImpl.d("$TAG PlayStore showCharge")
    LoggerImpl.w("$TAG PlayStore showCharge not supported api")
    listener.onIAPBalance(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "$TAG PlayStore showCharge not supported api"), 0)
  }

  /**
   * Turns the billing outcome into a ResultAPI, then either logs the failure to the server or
   * verifies, consumes and reports the purchase. Each branch that reports also clears both
   * progress flags.
   */
  private fun finishPurchase(gameProduct: IAP.IAPProduct, playStoreProduct: PlayStoreProduct, billingResult: BillingResult, purchase: Purchase?, listener: IAPV2Impl.InternalPurchaseListener) {
    LoggerImpl.i("$TAG PlayStore finishPurchase: ${billingResult.responseCode} (${billingResult.debugMessage})")
    LoggerImpl.iL("" + "\n" +
      "    purchase: $purchase")

    val errorApi: ResultAPI
    // The purchase state is checked only for an OK response with a purchase. PURCHASED maps to
    // SUCCESS, PENDING to ITEM_PENDING, and any other state to IAPFailPayment.
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
      errorApi = when (purchase.purchaseState) {
        Purchase.PurchaseState.PURCHASED -> {
          LoggerImpl.d("$TAG PlayStore purchase successful")
          ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "$TAG PlayStore purchase successful")
        }
        Purchase.PurchaseState.PENDING -> {
          LoggerImpl.d("$TAG PlayStore purchase PENDING")
          ResultAPI(ResultAPI.ITEM_PENDING, ResultAPI.Code.IAPV4PlayStorePending, "$TAG PlayStore purchase PENDING")
        }
        else -> {
          LoggerImpl.w("$TAG PlayStore purchase UNSPECIFIED_STATE")
          ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "$TAG PlayStore purchase UNSPECIFIED_STATE")
        }
      }
    } else {
      errorApi = when (billingResult.responseCode) {
        BillingClient.BillingResponseCode.USER_CANCELED -> {
          LoggerImpl.w("$TAG PlayStore purchase user canceled")
          ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, "$TAG PlayStore purchase user canceled")
        }
        // The store already holds an unconsumed copy, so the caller is pointed to restore, which
        // consumes owned items.
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
          LoggerImpl.w("$TAG PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED")
          ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, "$TAG PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED")
        }
        else -> {
          val errorMsg = "$TAG PlayStore purchase failed: ${billingResult.responseCode}"
          LoggerImpl.w(errorMsg)
          ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, errorMsg)
        }
      }
    }

    // Both failures and OK responses without a purchase send a server log request. Nothing is
    // consumed in this branch.
    if (errorApi.isFailure() || purchase == null) {
      try {
        var request = JSONObject()
        put(request, HiveKeys.KEY_receipt, JSONObject.NULL)
        put(request, HiveKeys.KEY_pid, gameProduct.gamePid)
        put(request, HiveKeys.KEY_price, gameProduct.price)
        put(request, HiveKeys.KEY_currency, gameProduct.currency)
        put(request, HiveKeys.KEY_market_pid, playStoreProduct.productId)
        // Status 0, together with the billing debug message as the failure text, marks this
        // request as a failed market purchase. No receipt is sent.
        put(request, HiveKeys.KEY_market_purchase_status, 0)
        put(request, HiveKeys.KEY_market_fail_msg, billingResult.debugMessage)
        put(request, HiveKeys.KEY_request_type, 1)
        put(request, HiveKeys.KEY_server_id, Configuration.getServerId())
        put(request, HiveKeys.KEY_additionalinfo, listener.additionalInfo)

        // The server's reply is only logged. The listener is notified below without waiting for
        // it.
        IAPV2Network.purchase(request) { resultAPI, _, _, _, _ ->
          LoggerImpl.i("$TAG PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log) : $resultAPI")
        }
      } catch (e: Exception) {
        LoggerImpl.w("$TAG PlayStore REQUEST_PURCHASE(Fail log) error: $e")
      }
      isPurchasing = false
      isRestoring = false
      IAPV2Impl.onPurchaseFinish(errorApi, null, listener)
      return
    }


    try {
      var request = JSONObject()
      var keyReceipt = JSONObject()

      put(keyReceipt, HiveKeys.KEY_purchase_data, purchase.originalJson)
      put(keyReceipt, HiveKeys.KEY_signature, purchase.signature)
      put(request, HiveKeys.KEY_receipt, keyReceipt)
      put(request, HiveKeys.KEY_pid, gameProduct.gamePid)
      put(request, HiveKeys.KEY_price, gameProduct.price)
      put(request, HiveKeys.KEY_currency, gameProduct.currency)
      // The first product id in the purchase is used as the market pid for the request, the
      // consume call and the cache lookup.
      put(request, HiveKeys.KEY_market_pid, purchase.products[0])
      put(request, HiveKeys.KEY_market_purchase_status, 1)
      put(request, HiveKeys.KEY_request_type, 1)
      put(request, HiveKeys.KEY_server_id, Configuration.getServerId())
      put(request, HiveKeys.KEY_additionalinfo, listener.additionalInfo)

      // The callback launches a coroutine because awaitConsumePurchase suspends.
      IAPV2Network.purchase(request) { resultAPI, _, iapProduct, receiptId, isTransactionFinish ->
        LoggerImpl.i("$TAG PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: $errorApi")
        CoroutineScope(defaultDispatcher).launch {
          // If the server did not finish the transaction, its result is reported and the purchase
          // is left unconsumed, so it stays owned and can be restored.
          if (!isTransactionFinish) {
            LoggerImpl.w("$TAG PlayStore REQUEST_PURCHASE error: $errorApi")
            isPurchasing = false
            isRestoring = false
            IAPV2Impl.onPurchaseFinish(resultAPI, null, listener)
            return@launch
          }

          LoggerImpl.d("$TAG PlayStore purchase isTransactionFinish : $isTransactionFinish")

          var internalPurchaseResultApi: ResultAPI
          var marketProduct: MarketProduct? = null
          // Consuming happens only after the server has finished the transaction. The item
          // therefore stays owned until verification succeeds.
          val billingResult = playStoreHelper.awaitConsumePurchase(purchase.products[0])
          if (billingResult.first.responseCode == BillingClient.BillingResponseCode.OK) {
            LoggerImpl.i("$TAG PlayStore purchase successful")
            marketProduct = playStoreProducts[purchase.products[0]]
            marketProduct?.receipt = purchase.originalJson
            // On success the billing-stage result is reported, not the server's resultAPI. The
            // receipt is attached to the cached market product.
            internalPurchaseResultApi = errorApi
          } else {
            val errorMsg = "$TAG PlayStore finish purchase transaction consume error"
            LoggerImpl.w(errorMsg)
            // The server accepted the transaction but the item is still owned, so the caller is
            // told to restore, which consumes it.
            internalPurchaseResultApi = ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, errorMsg)
          }
          isPurchasing = false
          isRestoring = false
          IAPV2Impl.onPurchaseFinish(internalPurchaseResultApi, marketProduct, iapProduct, receiptId, listener)
        }
      }
    } catch (e: Exception) {
      // Errors while building or sending the verification request are reported as NEED_RESTORE.
      // The purchase is left unconsumed.
      LoggerImpl.e("$TAG PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e")
      isPurchasing = false
      isRestoring = false
      IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, "$TAG PlayStore purchase Error : $e"), null, listener)
    }
  }
}
