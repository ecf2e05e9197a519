/*
 * Sends in-app purchase server requests for the market list, the shop, purchases and purchase
 * checks, each through a Protocol typed to its response. Every request first gets a shared body
 * from setBasePostBody, with the api name, the selected market, and app, device and account
 * fields. Any JSON keys the caller passes are then copied in as extra params. In each request
 * callback, a parse exception or a missing required field produces a local ResultAPI; otherwise
 * the server's iapV2Result is mapped by toResultAPI. Asynchronous methods post results to the main
 * thread, while purchaseSync calls back on the calling thread after a blocking request.
 */
package com.galvivo.iapv2

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv2.IapV2
import com.prilerex.hiveprotocol.iapv2.Market
import com.prilerex.hiveprotocol.iapv2.Purchase
import com.prilerex.hiveprotocol.iapv2.PurchaseCheck
import com.prilerex.hiveprotocol.iapv2.Shop
import com.galvivo.Configuration
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import unnamed.IAPV2Impl
import java.util.Random

object IAPV2Network {
    /**
     * Each value is the string that setBasePostBody sends under KEY_api, which tells the server
     * which command the body is for.
     */
    enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),
        REQUEST_SHOP("shop"),
        REQUEST_SHOP_BADGE("shop_badge"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_PURCHASE_CHECK("purchase_check"),
    }

    /***********************************************************************************************
     * market
     ***********************************************************************************************/
    internal fun market(callback: (ResultAPI, Market, ArrayList<IAPV2Impl.IAPV2Market>?, String?) -> Unit) {
        // The market request is sent only after the Play Store check, so its body also carries the
        // Google and iOS service availability flags.
        Protocol<Market>().let { market ->
            val mainThread = Handler(Looper.getMainLooper())
            val context = Configuration.context
            // The random key is only written into the log line so that one request's log entries
            // can be told apart from another's; it is never sent to the server.
            val key = Random().nextInt(99999)
            // checkGoogleService calls back on its own worker thread, so this request is built and
            // sent from that thread; the result reaches the caller only through mainThread.post.
            checkGoogleService(context) { isGooglePlayServicesAvailable ->
                LoggerImpl.d("[HiveIAPNetwork] [$key] internalRequestNetwork")
                setBasePostBody(market, REQUEST_NETWORK_API.REQUEST_MARKET)
                market.apply {
                    setParam(HiveKeys.KEY_google_service_available, isGooglePlayServicesAvailable)
                    setParam(HiveKeys.KEY_ios_service_available, false)
                }.request {
                    var retCb: ResultAPI? = null
                    var marketList: ArrayList<IAPV2Impl.IAPV2Market>? = null
                    var url: String? = null

                    if (it.response.isSuccess) {
                        try {
                            // A missing market_list leaves marketList null and sets a failure, but
                            // a present empty array gives an empty list and no failure.
                            it.response.contentJSONObject.optJSONArray("market_list")?.run {
                                marketList = ArrayList()
                                for (i in 0 until length()) {
                                    marketList!!.add(IAPV2Impl.IAPV2Market(getJSONObject(i).toString()))
                                }
                            } ?: run {
                                // The failure is recorded, but market_select_url is still read
                                // below, so the caller may get a url together with an error
                                // result.
                                retCb = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketList, "market list is empty")
                            }
                            // optString returns an empty string, not null, when the key is absent,
                            // so url is null only when the response was not a success.
                            url = it.response.contentJSONObject.optString("market_select_url")
                        } catch (e: Exception) {
                            LoggerImpl.w(
                                "create ResponseMarket Exception: $e, \noriginal: ${it.response}".apply {
                                    retCb = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, this)
                                }
                            )
                        }
                    }

                    mainThread.post {
                        // A locally set retCb wins over the server's code, so a parse problem is
                        // reported even when iapV2Result is 0; on a non-success response, retCb
                        // stays null and the mapped server result is used.
                        callback.invoke(retCb ?: (it.response as IapV2.IapV2Response).toResultAPI(), it, marketList, url)
                    }
                }
            }
        }
    }

    /**
     * Posts the shop request and passes back the parsed shop object, which is null when the
     * response failed, had no shop field or could not be parsed.
     */
    fun shop(jsonObj: JSONObject?, callback: (ResultAPI, Shop, IAP.IAPShop?) -> Unit) { //  REQUEST_SHOP
        Protocol<Shop>().let { shop ->
            val mainThread = Handler(Looper.getMainLooper())
            val key = Random().nextInt(99999)
            LoggerImpl.d("[HiveIAPNetwork] [$key] internalRequestNetwork")
            setBasePostBody(shop, REQUEST_NETWORK_API.REQUEST_SHOP)
            shop.apply {
                jsonObj?.run {
                    // Every top-level key of the caller's JSON is added after the base params,
                    // with its value as returned by opt.
                    this.keys().iterator().forEach {
                        setParam(it, this.opt(it))
                    }
                }
            }.request {
                var retCb: ResultAPI? = null
                var iapShop: IAP.IAPShop? = null

                if (it.response.isSuccess) {
                    try {
                        // A missing shop object is an error here, unlike a missing product in
                        // purchase.
                        it.response.contentJSONObject.optJSONObject("shop")?.run {
                            iapShop = IAP.IAPShop(this.toString())
                        } ?: run {
                            retCb = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNetworkError, "shop info is empty")
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w(
                            "create ResponseShop Exception: $e, \noriginal: ${it.response}".apply {
                                retCb = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, this)
                            }
                        )
                    }
                }

                mainThread.post {
                    callback.invoke(retCb ?: (it.response as IapV2.IapV2Response).toResultAPI(), it, iapShop)
                }
            }
        }
    }

    /**
     * Sends the purchase command asynchronously and returns the product, the transaction id and
     * whether the transaction counts as finished.
     */
    fun purchase(jsonObj: JSONObject?, callback: (ResultAPI, Purchase, IAP.IAPProduct?, String?, Boolean) -> Unit) { // REQUEST_PURCHASE
        Protocol<Purchase>().let { purchase ->
            val mainThread = Handler(Looper.getMainLooper())
            val key = Random().nextInt(99999)
            LoggerImpl.d("[HiveIAPNetwork] [$key] internalRequestNetwork")
            setBasePostBody(purchase, REQUEST_NETWORK_API.REQUEST_PURCHASE)
            purchase.apply {
                jsonObj?.run {
                    this.keys().iterator().forEach {
                        setParam(it, this.opt(it))
                    }
                }
            }.request {
                var retCb: ResultAPI? = null
                var iapProduct: IAP.IAPProduct? = null
                var transactionId: String? = null
                var isTransactionFinish = false

                if (it.response.isSuccess) {
                    try {
                        // The product is optional: when it is absent, iapProduct stays null and no
                        // failure is set, so the server result alone decides success.
                        it.response.contentJSONObject.optJSONObject("product")?.run {
                            iapProduct = IAP.IAPProduct(this.toString())
                        }
                        transactionId = it.response.contentJSONObject.optString("hiveiap_transaction_id")
                        // Finished if the restore flag is exactly "N" or the server result is 0;
                        // for example, is_restore "Y" with result 0 gives true, and is_restore "Y"
                        // with result 1000519 gives false. An absent flag reads as "", which is
                        // not "N".
                        isTransactionFinish = it.response.contentJSONObject.optString("is_restore") == "N" || it.response.iapV2Result == 0
                    } catch (e: Exception) {
                        LoggerImpl.w(
                            "create ResponsePurchase Exception: $e, \noriginal: ${it.response}".apply {
                                retCb = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, this)
                            }
                        )
                    }
                }

                mainThread.post {
                    callback.invoke(retCb ?: (it.response as IapV2.IapV2Response).toResultAPI(), it, iapProduct, transactionId, isTransactionFinish)
                }
            }
        }
    }

    /**
     * Same parsing as purchase, but request() blocks until the response arrives, so this must not
     * run on the main thread, and the callback fires before this method returns.
     */
    fun purchaseSync(jsonObj: JSONObject?, callback: (ResultAPI, Purchase, IAP.IAPProduct?, String?, Boolean) -> Unit) { // REQUEST_PURCHASE
        Protocol<Purchase>().let { purchase ->
            val mainThread = Handler(Looper.getMainLooper())
            val key = Random().nextInt(99999)
            LoggerImpl.d("[HiveIAPNetwork] [$key] internalRequestNetwork")
            setBasePostBody(purchase, REQUEST_NETWORK_API.REQUEST_PURCHASE)
            purchase.apply {
                jsonObj?.run {
                    this.keys().iterator().forEach {
                        setParam(it, this.opt(it))
                    }
                }
            }.request().let { purchaseResponse ->
                var retCb: ResultAPI? = null
                var iapProduct: IAP.IAPProduct? = null
                var transactionId: String? = null
                var isTransactionFinish = false

                if (purchaseResponse.response.isSuccess) {
                    try {
                        purchaseResponse.response.contentJSONObject.optJSONObject("product")?.run {
                            iapProduct = IAP.IAPProduct(this.toString())
                        }
                        transactionId = purchaseResponse.response.contentJSONObject.optString("hiveiap_transaction_id")
                        isTransactionFinish = purchaseResponse.response.contentJSONObject.optString("is_restore") == "N" || purchaseResponse.response.iapV2Result == 0
                    } catch (e: Exception) {
                        LoggerImpl.w(
                            "create ResponsePurchase Exception: $e, \noriginal: ${purchaseResponse.response}".apply {
                                retCb = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, this)
                            }
                        )
                    }
                }

                // The callback runs directly on the calling thread, with no main-thread post.
                callback.invoke(retCb ?: (purchaseResponse.response as IapV2.IapV2Response).toResultAPI(), purchaseResponse, iapProduct, transactionId, isTransactionFinish)
            }
        }
    }

    /**
     * The response body is not parsed; the caller gets only the mapped result and the raw protocol
     * object.
     */
    fun purchaseCheck(jsonObj: JSONObject?, callback: (ResultAPI, PurchaseCheck) -> Unit) { // REQUEST_PURCHASE_CHECK
        Protocol<PurchaseCheck>().let { purchaseCheck ->
            val mainThread = Handler(Looper.getMainLooper())
            val key = Random().nextInt(99999)
            LoggerImpl.d("[HiveIAPNetwork] [$key] internalRequestNetwork")
            setBasePostBody(purchaseCheck, REQUEST_NETWORK_API.REQUEST_PURCHASE_CHECK)
            purchaseCheck.apply {
                jsonObj?.run {
                    this.keys().iterator().forEach {
                        setParam(it, this.opt(it))
                    }
                }
            }.request {
                mainThread.post { callback.invoke((it.response as IapV2.IapV2Response).toResultAPI(), it) }
            }
        }
    }

    fun IapV2.IapV2Response.toResultAPI(): ResultAPI {
        // Maps the server's iapV2Result to a ResultAPI category and code. -1 takes its message
        // from the transport result, while the other cases use the server's message; any code not
        // listed falls to a generic server error with RESPONSE_FAIL.
        return when (iapV2Result) {
            -1 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, result.message)
            // Only 0 yields SUCCESS, so each caller's success check on the result depends on this
            // branch.
            0 -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, iapV2ResultMsg)
            1000008 -> ResultAPI(ResultAPI.BLACKLIST, ResultAPI.Code.IAPBlockedUser, iapV2ResultMsg)
            1000519 -> ResultAPI(ResultAPI.ITEM_PENDING, ResultAPI.Code.IAPPlayStorePending, iapV2ResultMsg)
            1000513 -> ResultAPI(ResultAPI.DEVELOPER_ERROR, ResultAPI.Code.IAPPromoCodeMatchMultiMarketPID, iapV2ResultMsg)
            1000514 -> ResultAPI(ResultAPI.DEVELOPER_ERROR, ResultAPI.Code.IAPPromoCodeNotMatchMarketPID, iapV2ResultMsg)
            1000515 -> ResultAPI(ResultAPI.DUPLICATED_PROMOTION_CODE, ResultAPI.Code.IAPPromoCodeAlreadyUsed, iapV2ResultMsg)
            1000516 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPAppleReceiptNotConnected, iapV2ResultMsg)
            else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPServerDefaultError, iapV2ResultMsg) // 정의 되지 않은 에러
        }
    }

    /**
     * Adds the params every IAP command shares to the given protocol and returns that same object;
     * the callers ignore the return value and keep using their typed reference.
     */
    private fun setBasePostBody(
            protocol: Protocol<*>,
            requestCmd: REQUEST_NETWORK_API
    ): Protocol<*> {

        LoggerImpl.d("[HiveIAPNetwork] basePostBody")

        // The device id and the account are read anew on each call, so a login change between
        // requests shows up in the next body.
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        val account = HiveLifecycle.getAccount()
        protocol.apply {
            setParam(HiveKeys.KEY_api, requestCmd.value)
            // A selectedMarket of 0 is sent as JSON null rather than the number 0; any other value
            // is sent as it is.
            setParam(HiveKeys.KEY_market_id, if (IAPV2Impl.selectedMarket == 0) JSONObject.NULL else IAPV2Impl.selectedMarket)
            setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
            setParam(HiveKeys.KEY_appversion, Android.getAppVersion())
            setParam(HiveKeys.KEY_did, did)
            setParam(HiveKeys.KEY_country, Android.getCountry())
            setParam(HiveKeys.KEY_vid_type, account.vidType)
            setParam(HiveKeys.KEY_vid, account.vid)
            setParam(HiveKeys.KEY_uid, account.uid)
            setParam(HiveKeys.KEY_vid_sessionkey, account.accessToken)
            setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)
            setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
            setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
            setParam(HiveKeys.KEY_api_ver, 1)
        }
        return protocol
    }

    private fun checkGoogleService(context: Context, callback: (Boolean) -> Unit) {
        LoggerImpl.d("[HiveIAPNetwork] checkGoogleService")
        // The package lookup and the availability check run on a new thread, and the callback runs
        // on that thread, not on the caller's.
        Thread {
            val pm = context.packageManager
            try {
                // getPackageInfo throws NameNotFoundException when the Play Store package is not
                // installed, and that exception is the only path to the early false.
                pm.getPackageInfo("com.android.vending", 0)
            } catch (e: PackageManager.NameNotFoundException) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                // Returning the callback's Unit ends the thread at once, so the Play Services
                // check is skipped when the Play Store package is missing.
                return@Thread callback(false)
            }
            // the package com.android.vending exists on device
            val isGooglePlayServicesAvailable = Android.isGooglePlayServicesAvailable(context)
            LoggerImpl.d("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: $isGooglePlayServicesAvailable")
            // Reached only when the Play Store package exists, so the value passed on comes from
            // Android.isGooglePlayServicesAvailable alone.
            callback(isGooglePlayServicesAvailable)
        }.start()
    }
}
