/*
 * Runs in-app purchases across several store back ends from one singleton. initialize asks the
 * server for the market list, registers a handler object per market in a registry keyed by market
 * id, and initializes each one. The active market then comes from the list, a saved property or a
 * web selection dialog. Shop, purchase, restore, balance and charge calls pass the shared checks
 * in checkParams and then go to the handler of the active market. Results return through
 * onPurchaseFinish and onRestoreFinish, which log revenue for successful products and post the
 * listener call to the main thread. Lifecycle events are forwarded to every registered market, and
 * a persisted transaction list makes a purchase of a matching game pid answer with a need-restore
 * result.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAP.IAPBalanceInfoListener
import com.galvivo.IAP.IAPMarketInfoListener
import com.galvivo.IAP.IAPProduct
import com.galvivo.IAP.IAPPurchaseReceiptListener
import com.galvivo.IAP.IAPReceipt
import com.galvivo.IAP.IAPRestoreReceiptListener
import com.galvivo.IAP.IAPShopInfoListener
import com.galvivo.IAP.IAPType
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv2.IAPV2NotSupportMarket
import com.galvivo.iapv2.google.PlayStore
import com.galvivo.iapv2.lebi.LebiStore
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.lebi.LebiStorePurchaseErrorDialog
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import java.io.Serializable
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * IAP V2 implementation
 */
internal object IAPV2Impl : IAPV2BaseMarketAPI() {
    /**
     * Id of the market that every routed call uses; 0 means none is chosen. With 0, purchase,
     * restore, balance and charge fail with IAPNotSelectedMarket, and getShopInfo opens the
     * selection dialog first. It is set by initialize and by the selection dialog, and reset to 0
     * in onDestroy.
     */
    var selectedMarket: Int = 0
        private set
    /**
     * Market handlers keyed by IAPType.value and filled during initialize; markets[selectedMarket]
     * is the lookup every routed call uses. Lifecycle forwarding walks all entries, including
     * unsupported-market placeholders.
     */
    private var markets = SparseArray<IAPV2BaseMarketAPI>()
    /**
     * Web page for choosing a market, taken from the server market response; showMarketSelection
     * fails with IAPEmptyMarketURL while it is null or blank.
     */
    private var marketSelectUrl: String? = null
    /**
     * True while the selection dialog is open, so a second showMarketSelection gets IN_PROGRESS
     * instead of a second dialog; the dialog callback clears it.
     */
    private var isShowPayment = false
    /**
     * Set by onPause and cleared by onResume.
     */
    private var isPause = false

    /**
     * Nothing is requested until one of the two auth modules is set up. Otherwise the server's
     * market list decides selectedMarket, and each listed market is registered and initialized.
     * The listener hears once, on the main thread, after every market has answered.
     */
    override fun initialize(listener: IAPMarketInfoListener) {
        LoggerImpl.d("[HiveIAP] initialize")

        // Listener calls are posted through this main-looper handler, so they arrive on the main
        // thread whichever thread the network or market callback ran on.
        val handler = Handler(Looper.getMainLooper())

        // Both auth checks must fail for this early exit; either AuthImpl being initialized or
        // AuthV4Impl being set up is enough to continue.
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            isInitialized = false
            handler.post {
                LoggerImpl.e("[HiveIAP] initialize : need auth initialize")
                listener.onIAPMarketInfo(
                    ResultAPI(
                        ResultAPI.NEED_INITIALIZE,
                        ResultAPI.Code.IAPNotInitialize,
                        "[HiveIAP] initialize : need auth initialize"
                    ), null
                )
            }
            return
        }

        // The callback gives the request result, the parsed response, the market list and the
        // selection URL; a failed response or a null list ends in the else branch at the bottom.
        IAPV2Network.market { result, response, list, url ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: $result")

            if (response.response.isSuccess && list != null) {
                // With only one market offered, it becomes the selection outright and no saved
                // choice is consulted.
                if (list.size == 1) {
                    LoggerImpl.i("[HiveIAP] Market list length: 1")
                    val iapType = list[0].iapType
                    if (iapType != null) selectedMarket = iapType.value
                } else {
                    // With several markets, the choice saved by the selection dialog under this
                    // property is used, as long as it is still among the offered markets.
                    val propertyMarket = Property.INSTANCE.getValue("iap.selected_market")

                    // A missing, blank or non-numeric property becomes 0, which leaves the
                    // selection empty.
                    val marketId: Int = if (propertyMarket.isNullOrBlank()) 0
                    else try {
                        propertyMarket.toInt()
                    } catch (e: NumberFormatException) {
                        0
                    }

                    // Each non-matching entry resets selectedMarket to 0, and a match stops the
                    // loop. The result is the saved id if any entry carries it, else 0. Example:
                    // saved "3" with list values [2, 3] gives 0 after the first entry and 3 after
                    // the second.
                    for (market in list) {
                        if (market.iapType.value == marketId) {
                            selectedMarket = marketId
                            LoggerImpl.d("[HiveIAP] match with selected market property.")
                            break
                        } else
                            selectedMarket = 0
                    }
                    if (selectedMarket == 0) LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
                }

                LoggerImpl.i("[HiveIAP] selectedMarket: $selectedMarket")
                // Kept even when a market was already chosen, so showMarketSelection can still
                // offer the page later.
                marketSelectUrl = url
                LoggerImpl.i("[HiveIAP] marketSelectUrl: $marketSelectUrl")

                // Collects each market's initialize answer and reports once all markets have answered
                val innerMarketListener = object: IAPMarketInfoListener {
                    // Answers received so far, failures included; compared with list.size to know
                    // when every market has replied.
                    var initializedMarketCount = 0
                    // Types of the markets whose initialize succeeded, in the order their answers
                    // arrived.
                    var marketIds = ArrayList<IAPType>()
                    // Markets may answer from different threads, so the count and the list are
                    // updated under the object's lock. Without it, two answers at once could lose
                    // an increment, and the count would then never reach list.size.
                    @Synchronized
                    override fun onIAPMarketInfo(
                        result: ResultAPI,
                        iapTypeList: ArrayList<IAPType>?
                    ) {
                        LoggerImpl.i("[HiveIAP] onMarketListener: $result, market: $iapTypeList")
                        initializedMarketCount++
                        if (result.isSuccess() && iapTypeList != null)
                            // Only the first type of a successful answer is kept, giving one entry
                            // per market.
                            marketIds.add(iapTypeList[0])

                        // The final report fires on the answer that brings the count up to the
                        // number of listed markets.
                        if (initializedMarketCount == list.size) {
                            handler.post {
                                val resultMarkets: ArrayList<IAPType> = arrayListOf()
                                // The outcome depends only on how many markets succeeded. None
                                // fails the whole initialize with IAPNetworkError. One forces that
                                // market as the selection. Two or more keep the selection made
                                // above, which may be 0 and then needs showMarketSelection.
                                when(marketIds.size) {
                                    0 -> {
                                        isInitialized = false
                                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
                                        listener.onIAPMarketInfo(
                                            ResultAPI(
                                                ResultAPI.NETWORK,
                                                ResultAPI.Code.IAPNetworkError,
                                                "[HiveIAP] ResponseMarket market initialize error"
                                            ), null
                                        )
                                    }
                                    1 -> {
                                        // Overrides any saved or list-based choice. Example: three
                                        // markets listed and two fail, so the remaining one
                                        // becomes selectedMarket even if the property named
                                        // another.
                                        selectedMarket = marketIds[0].value
                                        resultMarkets.add(marketIds[0])
                                        isInitialized = true
                                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success, market: $selectedMarket")
                                        listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), resultMarkets)
                                    }
                                    else -> {
                                        for (id in marketIds) {
                                            resultMarkets.add(id)
                                        }
                                        isInitialized = true
                                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success")
                                        listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), resultMarkets)
                                    }
                                }
                            }
                        }
                    }
                }

                // An empty list gives no markets to count, so innerMarketListener would never
                // report; the failure is posted here instead.
                if (list.isEmpty()) {
                    isInitialized = false
                    handler.post {
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
                        listener.onIAPMarketInfo(
                            ResultAPI(
                                ResultAPI.NETWORK,
                                ResultAPI.Code.IAPNetworkError,
                                "[HiveIAP] ResponseMarket market initialize error"
                            ), null
                        )
                    }
                }

                // Each known market gets its server entry and is stored under its type value
                // before its initialize starts with the shared counting listener.
                list.forEach {
                    LoggerImpl.i("[HiveIAP] Market: $it")
                    when(it.iapType) {
                        IAPType.GOOGLE_PLAYSTORE -> {
                            PlayStore.market = it
                            markets.put(IAPType.GOOGLE_PLAYSTORE.value, PlayStore)
                            PlayStore.initialize(innerMarketListener)
                        }
                        IAPType.HIVE_LEBI -> {
                            LebiStore.market = it
                            markets.put(IAPType.HIVE_LEBI.value, LebiStore)
                            LebiStore.initialize(innerMarketListener)
                        }
                        else -> {
                            // This local list shadows the registry field, which is why the
                            // registry is reached as this.markets on the next line.
                            val markets = ArrayList<IAPType>()
                            it.iapType?.let { iapType ->
                                this.markets.put(iapType.value, IAPV2NotSupportMarket)
                                markets.add(iapType)
                            }
                            // An unsupported market answers at once, on the calling thread, with a
                            // failure. It adds to the count but never to the successful types, yet
                            // stays registered as IAPV2NotSupportMarket.
                            innerMarketListener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] initialize not supported market"), markets)
                        }
                    }
                }
            } else {
                // A failed response or a missing list passes the network result on unchanged.
                isInitialized = false
                handler.post {
                    LoggerImpl.w("[HiveIAP] onMarketListener: ResponseMarket instance error $result")
                    listener.onIAPMarketInfo(result, null)
                }
            }
        }
    }
    /**
     * Validates, then asks the selected market for product info for the uppercased location code.
     * Without a selected market, it first runs the market selection and continues only when that
     * succeeds.
     */
    override fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) {
        LoggerImpl.d("[HiveIAP] shopInfo locationCode: $locationCode")
        val handler = Handler(Looper.getMainLooper())
        val apiName = "shopInfo"
        // checkParams failures are posted, so even immediate errors reach the listener on the main
        // thread, like the asynchronous success path.
        val param = checkParams(apiName, listener)
        if (param.isFailure()) {
            handler.post { listener.onIAPShopInfo(param, null, 0) }
            return
        }
        if (locationCode.isBlank()) {
            LoggerImpl.e("[HiveIAP] $apiName locationCode is empty")
            handler.post {
                listener.onIAPShopInfo(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.IAPInvalidParamLocationCode,
                        "[HiveIAP] $apiName need locationCode"
                    ), null, 0
                )
            }
            return
        }
        // Locale.US keeps the case mapping independent of the device language, so "kr" always
        // becomes "KR".
        val code = locationCode.uppercase(Locale.US)
        if (selectedMarket == 0) {
            LoggerImpl.d("[HiveIAP] no selected market")

            showMarketSelection(object : IAPMarketInfoListener {
                override fun onIAPMarketInfo(
                    result: ResultAPI,
                    iapTypeList: ArrayList<IAPType>?
                ) {
                    if (result.isSuccess()) {
                        // On success, showMarketSelection has already stored the choice in
                        // selectedMarket, so this lookup reads the new market.
                        handler.post { markets[selectedMarket].getShopInfo(code, listener) }
                    } else {
                        LoggerImpl.e("[HiveIAP] $apiName showPayment failed")

                        handler.post { listener.onIAPShopInfo(result, null, 0)  }
                    }
                }
            })
        } else markets[selectedMarket].getShopInfo(code, listener)
    }
    /**
     * Public entry that wraps the caller's receipt listener together with its additionalInfo,
     * which comes back inside the IAPReceipt built by InternalPurchaseListener.
     */
    fun purchase(pid: String, additionalInfo: String?, listener: IAPPurchaseReceiptListener) {
        purchase(pid, InternalPurchaseListener(additionalInfo, listener))
    }
    /**
     * Checks run in order, and the first failure ends the call through onPurchaseFinish: shared
     * checks, blank pid, no selected market, then a product unknown to the selected market. Only
     * after these does the server check run. The market's own purchase runs only if no stored
     * transaction matches.
     */
    override fun purchase(pid: String, listener: InternalPurchaseListener) {
        LoggerImpl.d("[HiveIAP] purchase pid: $pid, additionalInfo: ${listener.additionalInfo}")

        val apiName = "purchase"
        val param = checkParams(apiName, listener)
        if (param.isFailure()) {
            onPurchaseFinish(param, null, listener)
            return
        }

        if (pid.isBlank()) {
            LoggerImpl.e("[HiveIAP] $apiName pid is empty")
            onPurchaseFinish(
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPInvalidParamEmptyMarketPID, "[HiveIAP] $apiName need pid"), null, listener
            )
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] $apiName no selected market")
            onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] $apiName need initialize, shop or showPayment API"), null, listener)
            return
        }

        // As the error text says, shop info must come first: the selected market must already hold
        // this pid, or the call fails with IAPEmptyProduct.
        val productData: IAPProduct? = markets[selectedMarket].getProductInfo(pid)
        if (productData == null) {
            LoggerImpl.e("[HiveIAP] $apiName check error: need shop info for pid: $pid")
            onPurchaseFinish(
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPEmptyProduct, "[HiveIAP] $apiName check error: need shop info for pid: $pid"), null, listener
            )
            return
        }

        // The server check receives the pid together with the price and currency the market
        // reported for it.
        val param1 = JSONObject()
        try {
            param1.put("pid", pid)
            param1.put("price", productData.price)
            param1.put("currency", productData.currency)
        } catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] $apiName pid error")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPPurchaseParamJsonException,
                    "[HiveIAP] $apiName pid error: $pid"
                ), null, listener
            )
            return
        }

        IAPV2Network.purchaseCheck(param1) { result, response ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: $result")
            // A failed check passes the server result to the caller unchanged.
            if (response.response.isSuccess) {
                // A stored transaction for the same market and game pid makes the caller get
                // NEED_RESTORE instead of a new purchase, so restore has to run before buying that
                // product again.
                if (TransactionInfo.isContains(selectedMarket, null, pid)) {
                    LoggerImpl.i("[HiveIAP] $apiName transaction market id: ${IAPV2Market.marketIdToIAPType(selectedMarket)}")
                    onPurchaseFinish(
                        ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] $apiName need restore, market id: ${IAPV2Market.marketIdToIAPType(selectedMarket)}"),
                        null,
                        listener
                    )
                } else markets[selectedMarket].purchase(pid, listener)
            } else {
                LoggerImpl.w("[HiveIAP] REQUEST_PURCHASE_CHECK error: $result")
                onPurchaseFinish(result, null, listener)
            }
        }
    }
    /**
     * Public entry; the wrapper turns the parallel result lists into IAPReceipt objects for the
     * caller.
     */
    fun restoreReceipt(listener: IAPRestoreReceiptListener) {
        restore(InternalRestoreListener(listener))
    }
    /**
     * Runs the same shared checks as purchase, then hands the listener to the selected market's
     * restore.
     */
    override fun restore(listener: InternalRestoreListener) {
        LoggerImpl.d("[HiveIAP] restore")

        val apiName = "restore"
        val param = checkParams(apiName, listener)
        if (param.isFailure()) {
            onRestoreFinish(param, null, listener)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] restore need initialize, shop or showPayment API"), null, listener)
        } else markets[selectedMarket].restore(listener)
    }

    /**
     * Resolves which market to use. Checks run in order: not initialized, an existing choice
     * answered at once, no URL, then a dialog already open. Only after these is a web dialog
     * shown, whose result link sets and saves selectedMarket. Unlike the later dialog results,
     * these early answers are called directly rather than posted.
     */
    override fun showMarketSelection(listener: IAPMarketInfoListener) {
        LoggerImpl.d("[HiveIAP] showMarketSelection")
        val url = marketSelectUrl

        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
            listener.onIAPMarketInfo(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPNotInitialize,
                    "[HiveIAP] showMarketSelection need initialize"
                ), null
            )
            return
        }

        // An existing choice is confirmed without UI, provided its id maps to a known IAPType; an
        // unmapped id falls through to the dialog.
        if (selectedMarket != 0) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarket")

            val markets: ArrayList<IAPType> = arrayListOf()
            val type = IAPV2Market.marketIdToIAPType(selectedMarket)
            if (type != null) {
                markets.add(type)
                listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), markets)
                return
            }
        }

        if (url.isNullOrBlank()) {
            listener.onIAPMarketInfo(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPEmptyMarketURL,
                    "Market selection URL is empty or null"
                ), null
            )
            return
        }

        if (isShowPayment) {
            listener.onIAPMarketInfo(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressMarketSelection,
                    "ShowPayment is already in progress"
                ), null
            )
            return
        }

        // Set before any UI work, so a call arriving while the activity starts is refused; only
        // the dialog callback resets it.
        isShowPayment = true
        val gameLanguage = ConfigurationImpl.getHiveLanguage()
        val deviceLanguage = Android.getLanguage()
        val jsonObject = JSONObject()
        try {
            // Blank languages are sent as empty strings. A JSON failure only logs, so the page
            // still opens with whatever was put.
            jsonObject.put(HiveKeys.KEY_game_language, if (gameLanguage.isNullOrBlank()) "" else gameLanguage)
            jsonObject.put(HiveKeys.KEY_language, if (deviceLanguage.isNullOrBlank()) "" else deviceLanguage)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $e")
        }
        val params = jsonObject.toString()
        val handler = Handler(Looper.getMainLooper())
        // The most recent activity hosts the new UI activity, and the creation of that activity
        // builds and shows the dialog.
        val hiveActivity = HiveActivity.recentActivity

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(hiveActivity, intent, object : OnActivityLifecycle() {
            lateinit var dialog: IAPWebViewDialog
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // The dialog gets the selection URL and the language JSON; its callback receives
                // the page's result link as a string, or null.
                dialog = IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, url, params) {
                    // Cleared first, on every outcome, so a later call can open the dialog again.
                    isShowPayment = false

                    if (it != null) {
                        try {
                            val data = Uri.parse(it)
                            if ("c2s" == data.scheme && "marketSelectResult" == data.host) {
                                val queryParameterName = data.getQueryParameter("result")
                                LoggerImpl.d("[HiveIAP] HiveIAPActivity queryParameterName : $queryParameterName")
                                var resultApi: ResultAPI
                                var market: IAPType? = null

                                when(queryParameterName) {
                                    "apple" -> {
                                        resultApi = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: apple")
                                        market = IAPType.APPLE_APPSTORE
                                    }

                                    "google" -> {
                                        resultApi = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: google")
                                        market = IAPType.GOOGLE_PLAYSTORE
                                    }

                                    "lebi" -> {
                                        // The lebi choice needs a logged-in account. Without a
                                        // uid, an error dialog is shown, and the IAPNeedLogin
                                        // result is reported only when that dialog's callback
                                        // runs.
                                        if (HiveLifecycle.getAccount().uid.isNullOrBlank().not()) {
                                            resultApi = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: lebi")
                                            market = IAPType.HIVE_LEBI
                                        } else {
                                            resultApi = ResultAPI(
                                                ResultAPI.INVALID_SESSION,
                                                ResultAPI.Code.IAPNeedLogin,
                                                ""
                                            )

                                            val lebiIntent = Intent()
                                            // The error activity is locked to the orientation
                                            // group of the current activity, portrait or
                                            // landscape, and follows the sensor within it.
                                            lebiIntent.putExtra("hive_ui_activity_orientation", when { Util.isPortrait(HiveActivity.recentActivity) -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE })
                                            HiveUiActivity.launch(HiveActivity.recentActivity, lebiIntent, object : OnActivityLifecycle() {
                                                lateinit var dialog: LebiStorePurchaseErrorDialog
                                                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                                    super.onCreate(activity, savedInstanceState)

                                                    dialog = LebiStorePurchaseErrorDialog(activity) {
                                                        listener.onIAPMarketInfo(resultApi, null)
                                                        // Closing the error activity right after reporting
                                                        // also lets its onDestroy skip the dismiss.
                                                        activity.finish()
                                                    }
                                                    dialog.show()
                                                }

                                                override fun onDestroy(activity: Activity) {
                                                    if (!isCalledFinish) {
                                                        dialog.dismiss()
                                                    }
                                                    super.onDestroy(activity)
                                                }
                                            })
                                            // Leaves the dialog callback so the shared posting
                                            // below does not report a second time; the error
                                            // dialog's callback is the only report in this case.
                                            return@IAPWebViewDialog
                                        }
                                    }

                                    else -> {
                                        // Any other value, including a missing parameter, is
                                        // reported as IAPFailPayment, and selectedMarket stays as
                                        // it was.
                                        resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: $queryParameterName")
                                    }
                                }

                                val markets: ArrayList<IAPType> = arrayListOf()

                                // Only a success with a market changes the selection. The id is
                                // saved to the property that initialize reads when the server
                                // offers several markets, so the choice carries over to later
                                // runs.
                                if (resultApi.isSuccess() && market != null) {
                                    markets.add(market)
                                    selectedMarket = markets[0].value
                                    Property.INSTANCE.setValue("iap.selected_market", selectedMarket.toString())
                                    Property.INSTANCE.writeProperties()
                                }

                                // Failures carry a null market list; success carries the single
                                // chosen type.
                                handler.post {
                                    if (resultApi.isSuccess()) listener.onIAPMarketInfo(resultApi, markets)
                                    else listener.onIAPMarketInfo(resultApi, null)
                                }
                            }
                        } catch (e: Exception) {
                            // A malformed link or any exception above ends as IAPFailPayment.
                            LoggerImpl.w("[HiveIAP] HiveIAPActivity url scheme error: $e")
                            handler.post {
                                listener.onIAPMarketInfo(
                                    ResultAPI(
                                        ResultAPI.RESPONSE_FAIL,
                                        ResultAPI.Code.IAPFailPayment,
                                        "[HiveIAP] showPayment scheme fail: $e"
                                    ), null
                                )
                            }
                        }
                    } else
                        handler.post {
                            // A null result from the dialog also counts as a failed selection.
                            listener.onIAPMarketInfo(
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPFailPayment,
                                    "[HiveIAP] showPayment scheme is null"
                                ), null
                            )
                        }
                }
                // Shown from onCreate because the dialog needs the new activity as its host.
                dialog.show()
            }
            // If the activity is destroyed without finish having been called, the dialog is
            // dismissed here so it does not outlive its host.
            override fun onDestroy(activity: Activity) {
                if (!isCalledFinish) {
                    dialog.dismiss()
                }
                super.onDestroy(activity)
            }
        })
    }
    /**
     * After the shared checks, the balance request goes to the selected market. Failures here
     * reach the listener directly, on the calling thread, with a balance of 0.
     */
    override fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] getBalanceInfo")

        val apiName = "balance"
        val param = checkParams(apiName, listener)
        if (param.isFailure()) {
            listener.onIAPBalance(param, 0)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] balance no selected market")
            listener.onIAPBalance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] getBalanceInfo need initialize, shop or showPayment API"), 0)
        } else markets[selectedMarket].getBalanceInfo(listener)
    }
    /**
     * Same routing as getBalanceInfo: shared checks, a selected market, then that market's own
     * charge flow.
     */
    override fun showCharge(listener: IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] showCharge")

        val apiName = "showCharge"
        val param = checkParams(apiName, listener)
        if (param.isFailure()) {
            listener.onIAPBalance(param, 0)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] showCharge no selected market")
            listener.onIAPBalance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0)
            return
        }
        markets[selectedMarket].showCharge(listener)
    }

    /**
     * Sends one revenue event per product. Each market pid is mapped back to a game pid through
     * the selected market's product info; with no selection or no match, the method returns after
     * an error log.
     */
    private fun sendIapAnalyticsLog(vararg marketProductList: MarketProduct) {
        marketProductList.forEach { marketProduct ->
            val marketPid = marketProduct.marketPid

            if (selectedMarket == 0) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
                return
            }
            // Shadows the registry field with the selected market's handler.
            val markets = markets[selectedMarket]
            val product = markets.getProductInfoByMarketPid(marketPid)
            val pid = product?.gamePid ?: null
            if (pid == null) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - Not found game pid for market pid:$marketPid")
                return
            }

            val revenue = AnalyticsImpl.AnalyticsRevenue()
            // Price in millionths, for example 1.99 becomes 1990000; rounded, so a floating point
            // error below one millionth does not drop a unit.
            revenue.amountMicros = Math.round(marketProduct.marketPrice * 1_000_000)
            revenue.currency = marketProduct.marketCurrency
            revenue.description = marketProduct.marketDescription
            try {
                // NumberFormat for Locale.US uses a dot decimal, comma grouping and at most three
                // fraction digits by default. Example: 1234.5 becomes "1,234.5", and with currency
                // "USD" the formattedString is "USD 1,234.5".
                revenue.price = NumberFormat.getInstance(Locale.US).format(marketProduct.marketPrice)
                revenue.formattedString = String.format("%s %s", revenue.currency, revenue.price)
            } catch (e: Exception) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - price format exception: $e")
            }
            // Each product counts as a single item.
            revenue.itemCount = 1
            revenue.pid = pid
            revenue.title = marketProduct.marketTitle

            // The receipt JSON supplies the reference id: orderId wins over purchaseToken, which
            // wins over txid. A receipt with none of these keys, or one that is not valid JSON,
            // leaves refId unset.
            marketProduct.receipt?.let {
                try {
                    val json = JSONObject(it)
                    when {
                        json.has("orderId") -> revenue.refId = json.optString("orderId")
                        json.has("purchaseToken") -> revenue.refId = json.optString("purchaseToken")
                        json.has("txid") -> revenue.refId = json.optString("txid")
                    }
                } catch (e: Exception) {
                    LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - receipt format exception: $e")
                }
            }
            AnalyticsImpl.sendRevenueEvent(revenue)
        }
    }

    /**
     * Short form for failures and early exits that have no product or transaction id.
     */
    fun onPurchaseFinish(result: ResultAPI, marketProduct: MarketProduct?, listener: InternalPurchaseListener) {
        onPurchaseFinish(result, marketProduct, null, null, listener)
    }

    /**
     * Shared end of every purchase path. Revenue is logged only when the result is a success and a
     * market product is given, and the listener call is always posted to the main thread.
     */
    fun onPurchaseFinish(result: ResultAPI, marketProduct: MarketProduct?, iapProduct: IAPProduct?, iapTransactionId: String?, listener: InternalPurchaseListener) {
        LoggerImpl.dL("[HiveIAP] onPurchaseFinish \nResultAPI: $result \nMarketProduct: $marketProduct \nResponsePurchase: ${iapProduct ?: result}\n")
        LoggerImpl.dR("[HiveIAP] onPurchaseFinish \nResultAPI: $result \nMarketProduct: $marketProduct \nResponsePurchase: $result\n")

        if (result.isSuccess() && marketProduct != null)
            sendIapAnalyticsLog(marketProduct)
        Handler(Looper.getMainLooper()).post {
            listener.onIAPPurchase(result, iapProduct, iapTransactionId)
        }
    }

    /**
     * Short form for results without product lists.
     */
    fun onRestoreFinish(result: ResultAPI, marketProductList: ArrayList<MarketProduct>?, listener: InternalRestoreListener) {
        onRestoreFinish(result, marketProductList, null, null, null, listener)
    }

    /**
     * Restore counterpart of onPurchaseFinish: every product of a successful restore is logged as
     * revenue, then the listener is called on the main thread.
     */
    fun onRestoreFinish(result: ResultAPI, marketProductList: ArrayList<MarketProduct>?, iapProductList: ArrayList<IAPProduct>?, iapTransactionIdList: ArrayList<String>?, additionalInfoList: ArrayList<String>?, listener: InternalRestoreListener) {
        LoggerImpl.d("[HiveIAP] onRestoreFinish: $result")
        if (result.isSuccess() && marketProductList != null) {
            // The list is spread into the vararg, so an empty list logs nothing.
            sendIapAnalyticsLog(*marketProductList.toTypedArray())
        }

        Handler(Looper.getMainLooper()).post {
            listener.onIAPRestore(result, marketProductList, iapProductList, iapTransactionIdList, additionalInfoList)
        }
    }

    /**
     * Clears isPause first, then forwards the resume to each registered market only while
     * initialized.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        isPause = false
        if (!isInitialized) return

        LoggerImpl.d("[HiveIAP] resume")
        val marketSize = markets.size()
        if (marketSize <= 0) return
        for (i in 0 until marketSize) {
            // SparseArray is walked by index, so every registered market is visited, in ascending
            // key order.
            val market = markets.valueAt(i)
            market?.onResume(activity)
        }
    }

    /**
     * Markets are paused before the base class handles the event, while onResume runs the base
     * class first.
     */
    override fun onPause(activity: Activity) {
        isPause = true
        if (isInitialized) {
            LoggerImpl.d("[HiveIAP] pause")
            val marketSize = markets.size()
            if (marketSize > 0) {
                for (i in 0 until marketSize) {
                    val market = markets.valueAt(i)
                    market?.onPause(activity)
                }
            }
        }
        super.onPause(activity)
    }

    /**
     * Every registered market is told, even when initialize never finished. The selection and the
     * initialized flag are then cleared, so every entry point needs initialize again, while the
     * registry keeps its entries.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] destroy")
        val marketSize = markets.size()
        if (marketSize > 0) {
            for (i in 0 until marketSize) {
                val market = markets.valueAt(i)
                market?.onDestroy(activity)
            }
        }
        selectedMarket = 0
        isInitialized = false
        super.onDestroy(activity)
    }

    /**
     * While initialized, each result is forwarded to every registered market whatever its request
     * code.
     */
    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (isInitialized) {
            LoggerImpl.d("[HiveIAP] onActivityResult")
            val marketSize = markets.size()
            if (marketSize > 0) {
                for (i in 0 until marketSize) {
                    val market = markets.valueAt(i)
                    market?.onActivityResult(activity, requestCode, resultCode, data)
                }
            }
        }
        super.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * One entry of the server's market list: its type, app id and market pids, with the raw JSON
     * kept for logging.
     */
    internal class IAPV2Market {
        var iapType: IAPType
        var marketAppId: String
        var marketPidList: ArrayList<String>
        var originalJson: String

        constructor(iapType: IAPType, marketAppId: String, marketPidList: ArrayList<String>, originalJson: String) {
            this.iapType = iapType
            this.marketAppId = marketAppId
            this.marketPidList = marketPidList
            this.originalJson = originalJson
        }
        /**
         * Parses one server entry. Blank input, a missing or unknown market_id, or a missing
         * market_pid_list all throw JSONException, which callers must handle.
         */
        constructor(jsonMarketInfo: String?) {
            if (jsonMarketInfo.isNullOrBlank()) throw JSONException("jsonMarketInfo is null")
            originalJson = jsonMarketInfo
            val json: JSONObject = JSONObject(jsonMarketInfo)
            iapType = marketIdToIAPType(json.getInt("market_id")) ?: throw JSONException("jsonMarketInfo - market_id is not IAPType")
            // optString gives "" when market_app_id is absent, which makes this the only optional
            // field.
            marketAppId = json.optString("market_app_id")
            marketPidList = createMarketPidList(json.optJSONArray("market_pid_list"))
        }

        /**
         * A null array throws, which makes the pid list mandatory; otherwise the elements are
         * copied in order.
         */
        fun createMarketPidList(array: JSONArray?): ArrayList<String> {
            if (array == null)
                throw JSONException("Invalid market pid list")

            val list = ArrayList<String>(array.length())
            for (i in 0 until array.length()) {
                val value = array.getString(i)
                list.add(value)
            }
            return list
        }

        /**
         * Any put failure is swallowed, and the partly filled object is returned.
         */
        fun toJson(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("marketId", this.iapType)
                jsonObject.put("marketAppId", this.marketAppId)
                jsonObject.put("marketPidList", this.marketPidList)
                jsonObject.put("originalJson", this.originalJson)
            } catch (e: JSONException) {}
            return jsonObject
        }

        /**
         * Used by the log lines in initialize; adds a prefix and a trailing newline around the
         * JSON form.
         */
        override fun toString(): String {
            val sbInfo = StringBuffer()
            sbInfo.append("IAPMarket ").append(this.toJson().toString()).append("\n")
            return sbInfo.toString()
        }

        internal companion object {
            /**
             * Maps server market ids to types: 1 is APPLE_APPSTORE, 2 is GOOGLE_PLAYSTORE and 3 is
             * HIVE_LEBI. Any other id gives null, which the JSON constructor turns into an
             * exception and showMarketSelection treats as no usable choice.
             */
            fun marketIdToIAPType(marketId: Int) : IAPType? {
                return when(marketId) {
                    1 -> IAPType.APPLE_APPSTORE
                    2 -> IAPType.GOOGLE_PLAYSTORE
                    3 -> IAPType.HIVE_LEBI
                    else -> null
                }
            }
        }
    }

    /**
     * Persisted list of purchase transactions, stored as one serialized string under the
     * iap.purchase_transaction_info property. Every change is written back at once, and an empty
     * in-memory list is reloaded from the property before each access.
     */
    internal object TransactionInfo : DataModel() {
        internal class Transaction : DataModel(), Serializable {
            companion object {
                /**
                 * Kept fixed so that serialized lists saved earlier still deserialize; a changed
                 * value would make load fail and fall back to an empty list.
                 */
                @Suppress("PrivatePropertyName")
                private val serialVersionUID: Long = 324897349L
            }

            var marketPid: String? = null
            var gamePid: String? = null
            var serverId: String? = null
            var receipt: String? = null
            var additionalInfo: String? = null
            var signature: String? = null
            /**
             * Defaults to 0, the same value that means no market elsewhere.
             */
            var marketId: Int = 0

            // Same market and either the same market pid or the same game pid
            override fun equals(other: Any?): Boolean {
                // Both ids are nullable, and Kotlin == treats two nulls as equal. Example: a probe
                // with market 2, marketPid null and gamePid "p1" matches a stored market-2 entry
                // with gamePid "p1". It also matches any market-2 entry whose marketPid is null.
                if (other is Transaction) {
                    return marketId == other.marketId &&
                            (marketPid == other.marketPid || gamePid == other.gamePid)
                }

                return false
            }
        }

        /**
         * Filled from the property when the object is first used.
         */
        var transactions: ArrayList<Transaction> = load()

        /**
         * Returns the live list itself after reloading it when empty.
         */
        fun get(): ArrayList<Transaction> {
            if (transactions.isNullOrEmpty()) load()
            return transactions
        }

        /**
         * Appends and saves right away; an entry equal to one already stored is not rejected.
         */
        fun add(transaction: Transaction) {
            if (transactions.isNullOrEmpty()) load()
            transactions.add(transaction)
            save()
        }

        /**
         * Builds a probe from the ids and searches with the equals above; purchase passes only the
         * game pid.
         */
        fun isContains(marketId: Int, marketPid: String?, gamePid: String?): Boolean {
            val checkObj = Transaction()
            checkObj.marketId = marketId
            checkObj.marketPid = marketPid
            checkObj.gamePid = gamePid

            if (transactions.isNullOrEmpty()) load()
            return transactions.contains(checkObj)
        }

        /**
         * Removes the first element equal to the given one, and saves only if something was
         * removed.
         */
        fun remove(transaction: Transaction?) {
            if (transactions.isNullOrEmpty()) load()
            transaction?.let {
                if (transactions.remove(it)) {
                    save()
                }
            }
        }

        /**
         * Probe-based removal: only the first matching entry is removed, and the list is saved
         * only when one was found.
         */
        fun remove(marketId: Int, marketPid: String?, gamePid: String?) {
            val checkObj = Transaction()
            checkObj.marketId = marketId
            checkObj.marketPid = marketPid
            checkObj.gamePid = gamePid

            if (transactions.isNullOrEmpty()) load()
            if (transactions.remove(checkObj)) {
                save()
            }
        }

        /**
         * A blank serialization leaves the stored property untouched; the serialized string is
         * returned either way.
         */
        private fun save(): String? {
            val json = Android.serialize(transactions)
            if (!json.isNullOrBlank()) {
                Property.INSTANCE.setValue("iap.purchase_transaction_info", json)
                Property.INSTANCE.writeProperties()
            }
            return json
        }

        /**
         * A missing property or a failed deserialize leaves an empty list instead of an exception.
         */
        private fun load(): ArrayList<Transaction> {
            val json = Property.INSTANCE.getValue("iap.purchase_transaction_info")
            if (json.isNullOrBlank()) transactions = arrayListOf()
            else {
                try {
                    transactions = Android.deserialize(json) as ArrayList<Transaction>
                } catch (ex: Exception) {
                    LoggerImpl.w("[HiveIAP] Transaction load failed. $ex")
                    transactions = arrayListOf()
                }
            }
            return transactions
        }
    }

    /**
     * Adapts the internal purchase result to the public receipt listener, carrying the
     * additionalInfo given at purchase time; a null listener drops the result.
     */
    internal class InternalPurchaseListener(val additionalInfo: String?, private val iapPurchaseReceiptListener: IAPPurchaseReceiptListener?) {
        fun onIAPPurchase(result: ResultAPI, product: IAPProduct?, iapTransactionId: String?) {
            val receipt = IAPReceipt(product, iapTransactionId, additionalInfo)

            if (iapPurchaseReceiptListener != null)
                iapPurchaseReceiptListener.onIAPPurchaseReceipt(result, receipt)
        }
    }

    internal class InternalRestoreListener(private val iapRestoreReceiptListener: IAPRestoreReceiptListener?) {
        fun onIAPRestore(result: ResultAPI, marketProductList: ArrayList<MarketProduct>?, iapProductList: ArrayList<IAPProduct>?, iapTransactionIdList: ArrayList<String>?, additionalInfoList: ArrayList<String>?) {
            val receiptList: ArrayList<IAPReceipt> = arrayListOf()

            // Receipts are built only when all three lists are present. The transaction id and
            // additional info lists must be at least as long as the product list, since all three
            // are read by the same index. If any list is null, the caller gets the result with an
            // empty receipt list.
            if (iapProductList != null && iapTransactionIdList != null && additionalInfoList != null) {
                for (index in iapProductList.indices) {
                    receiptList.add(IAPReceipt(iapProductList[index], iapTransactionIdList[index], additionalInfoList[index]))
                }
            }

            if (iapRestoreReceiptListener != null)
                iapRestoreReceiptListener.onIAPRestoreReceipt(result, receiptList)
        }
    }

    // SHA-256 hex of the account's vid, or of its uid when there is no vid
    internal fun getObfuscatedAccountId(account: HiveLifecycle.HiveAccount): String? {
        // Stays null when the account has neither id or hashing returns no digest.
        var obfuscated: String? = null

        val uid = account.vid ?: account.uid
        if (uid != null) {
            val digest = Crypto.sha256(uid.toByteArray())
            if (digest != null) {
                obfuscated = StringUtil.toHexString(digest)
            }
        }

        return obfuscated
    }

    /**
     * Shared guard for the routed entry points; the first failing check decides the result.
     */
    private fun checkParams(apiName: String, listener: Any?): ResultAPI {
        LoggerImpl.i("[HiveIAP] checkParams: $apiName")
        if (listener == null) {
            LoggerImpl.e("[HiveIAP] $apiName listener is null")
            return ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPNotInitialize,
                "[HiveIAP] $apiName listener is null"
            )
        }

        // The facade's own initialize must have succeeded.
        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] $apiName need initialize")
            return ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.IAPNotInitialize,
                "[HiveIAP] $apiName need initialize"
            )
        }

        // A blank access token counts as not logged in and gives IAPNeedLogin.
        if (HiveLifecycle.getAccount().accessToken.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] $apiName need login")
            return ResultAPI(
                ResultAPI.INVALID_SESSION,
                ResultAPI.Code.IAPNeedLogin,
                "[HiveIAP] $apiName need login"
            )
        }

        // A selected market's own initialize is checked only when a market is selected. With 0
        // this check passes, and each caller handles the missing selection itself.
        if (selectedMarket != 0 && markets[selectedMarket]?.isInitialized != true) {
            LoggerImpl.e("[HiveIAP] $apiName need market initialize")
            return ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.IAPNotInitialize,
                "[HiveIAP] $apiName need initialize"
            )
        }
        return ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success")
    }
}
