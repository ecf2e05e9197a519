/*
 * Sends in-app purchase requests to the server through `Protocol` and parses the replies: market,
 * product, the purchase steps and signature. Every request first gets the same app, device and
 * account fields from `setBasePostBody`; the caller's fields are added after them. `market` first
 * checks on a background thread whether the Play Store and Play services are present, and only
 * then sends. `market`, `product` and `signature` parse the response and post the result to the
 * main thread through a `Handler`. `purchase` has no callback: it reports revenue, or passes the
 * request's URL and body to `IAPV4LogSender`.
 */
package com.galvivo.iapv4

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv4.IapV4
import com.prilerex.hiveprotocol.iapv4.Market
import com.prilerex.hiveprotocol.iapv4.Product
import com.prilerex.hiveprotocol.iapv4.Purchase
import com.prilerex.hiveprotocol.iapv4.Signature
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import java.util.Random

object IAPV4Network {
    /**
     * Maps the server's `iapV4Result` code to a `ResultAPI`. A code of 0 is success and carries
     * `iapV4ResultMsg`. A code of -1 is a network failure and carries `result.message` instead.
     * Any other code is a server-reported failure; for example, 1000503 becomes `RESPONSE_FAIL`
     * with `IAPV4ServerResponseError`.
     */
    private fun IapV4.IapV4Response.toResultAPI(): ResultAPI {
        return when (iapV4Result) {
            0 -> {
                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, iapV4ResultMsg)
            }

            -1 -> {
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4NetworkError,
                    result.message
                )
            }

            else -> {
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4ServerResponseError,
                    iapV4ResultMsg
                )
            }
        }
    }

    /**
     * Delivers the result, the raw response, the parsed markets and the select URL together. If
     * parsing set its own failure, that failure replaces the code-based result. The list and URL
     * can still be non-null when the result is a failure.
     */
    fun market(
        pidType: String,
        callback: (result: ResultAPI, response: Market, marketList: ArrayList<IAPV4Impl.IAPV4Market>?, marketSelectUrl: String?) -> Unit
    ) {
        val response = Protocol(::Market)
        val handler = Handler(Looper.getMainLooper())
        val initContext = HiveCoreInitProvider.initContext
        // The random number is only used to tag this request's log line; it is not sent to the
        // server.
        val random = Random().nextInt(99999)

        // The request is built and sent inside this callback, so it starts only after the store
        // check finishes, and it starts from the worker thread that `checkGoogleService` creates.
        checkGoogleService(initContext) { isGoogleServiceAvailable ->
            val isIosServiceAvailable = false

            LoggerImpl.i("[HiveIAPNetwork] [$random] internalRequestNetwork")

            setBasePostBody(response, REQUEST_NETWORK_API.REQUEST_MARKET)
            response.apply {
                setParam(HiveKeys.KEY_market_pid_type, pidType)
                setParam(HiveKeys.KEY_google_service_available, isGoogleServiceAvailable)
                setParam(HiveKeys.KEY_ios_service_available, isIosServiceAvailable)
            }.request {
                var marketList: ArrayList<IAPV4Impl.IAPV4Market>? = null
                var marketSelectUrl: String? = null
                var checkResult: ResultAPI? = null

                // A failed response skips parsing entirely. The list and URL stay null, and the
                // result comes from `toResultAPI`.
                if (it.response.isSuccess) {
                    try {
                        val marketArray =
                            it.response.contentJSONObject.optJSONArray("market_list")
                        when {
                            marketArray != null -> {
                                // Assigned before filling so that entries parsed before a failure are still delivered
                                marketList = arrayListOf<IAPV4Impl.IAPV4Market>()
                                marketList?.apply {
                                    for (i in 0 until marketArray.length()) {
                                        val marketString =
                                            marketArray.getJSONObject(i).toString()
                                        add(IAPV4Impl.IAPV4Market(marketString).also { market ->
                                            if (market.iapType == IAPV4.IAPV4Type.ONESTORE) {
                                                market.licenseKey =
                                                    it.response.contentJSONObject.optString("onestore_license_key")
                                            }
                                        })
                                    }
                                }
                            }

                            else -> {
                                // This case only covers a missing `market_list` array. An empty
                                // array skips this branch, so it gives an empty list with a
                                // success result. `market_select_url` is still read below in both
                                // cases.
                                checkResult = ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4EmptyMarketList,
                                    "market list is empty"
                                )
                            }
                        }

                        marketSelectUrl =
                            it.response.contentJSONObject.optString("market_select_url")
                    } catch (e: Exception) {
                        "create ResponseMarket Exception: $e, \noriginal: ${it.response}".let { message ->
                            LoggerImpl.w(message)
                            // A parse exception is reported as `NETWORK` with
                            // `IAPV4ResponseError`, even though the server did answer.
                            // `marketSelectUrl` keeps whatever value it had when the exception was
                            // thrown.
                            checkResult = ResultAPI(
                                ResultAPI.NETWORK,
                                ResultAPI.Code.IAPV4ResponseError,
                                message
                            )
                        }
                    }
                }

                // The callback is posted to the main looper, so callers never receive it on the
                // worker or network thread.
                handler.post {
                    callback(
                        checkResult ?: it.response.toResultAPI(),
                        it,
                        marketList,
                        marketSelectUrl
                    )
                }
            }
        }
    }

    fun product(
        pidType: String,
        jsonObj: JSONObject?,
        callback: (result: ResultAPI, response: Product, productList: ArrayList<IAPV4.IAPV4Product>?) -> Unit
    ) {
        val response = Protocol(::Product)
        val handler = Handler(Looper.getMainLooper())
        val random = Random().nextInt(99999)

        LoggerImpl.i("[HiveIAPNetwork] [$random] internalRequestNetwork")

        setBasePostBody(response, REQUEST_NETWORK_API.REQUEST_PRODUCT)
        response.apply {
            setParam(HiveKeys.KEY_market_pid_type, pidType)
            jsonObj?.run {
                // The caller's fields are set after the base body and the pid type. A key with the
                // same name as one of those is therefore set a second time.
                keys().forEach { key -> setParam(key, opt(key)) }
            }
            request {
                var productList: ArrayList<IAPV4.IAPV4Product>? = null
                val checkResult: ResultAPI? = when {
                    it.response.isSuccess -> {
                        try {
                            val productArray =
                                it.response.contentJSONObject.optJSONArray("product_list")
                            when {
                                productArray != null -> {
                                    val size = productArray.length()
                                    productList = arrayListOf<IAPV4.IAPV4Product>().apply {
                                        for (i in 0 until size) {
                                            // Each product is parsed on its own. A bad entry is
                                            // logged and skipped instead of failing the whole
                                            // list. For example, with 3 entries and 1 malformed, 2
                                            // products are returned and the result is success.
                                            runCatching {
                                                IAPV4.IAPV4Product(productArray.getJSONObject(i).toString())
                                            }.onFailure {
                                                LoggerImpl.e("create IAPV4Product Exception: $it")
                                            }.onSuccess { product ->
                                                add(product)
                                            }
                                        }
                                    }
                                    when {
                                        // `productList` is never null at this point, so this only
                                        // tests for empty. That covers both an empty array and the
                                        // case where every entry failed to parse.
                                        productList.isNullOrEmpty() -> {
                                            ResultAPI(
                                                ResultAPI.RESPONSE_FAIL,
                                                ResultAPI.Code.IAPV4EmptyProductList,
                                                "product info is empty"
                                            )
                                        }

                                        else -> null
                                    }
                                }

                                else -> {
                                    ResultAPI(
                                        ResultAPI.RESPONSE_FAIL,
                                        ResultAPI.Code.IAPV4EmptyProductList,
                                        "product info is empty"
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            "create ResponseProduct Exception: $e, \noriginal: ${it.response}".let { message ->
                                LoggerImpl.w(message)
                                ResultAPI(
                                    ResultAPI.NETWORK,
                                    ResultAPI.Code.IAPV4ResponseError,
                                    message
                                )
                            }
                        }
                    }

                    else -> {
                        // A null here lets `toResultAPI` derive the failure from the server's
                        // code.
                        null
                    }
                }

                handler.post {
                    callback(checkResult ?: it.response.toResultAPI(), it, productList)
                }
            }
        }
    }

    /**
     * Sends the request and returns without a callback. The response is handled in the request
     * block below.
     */
    fun purchase(
        requestCmd: REQUEST_NETWORK_API,
        jsonObj: JSONObject?,
        iapV4Receipt: IAPV4.IAPV4Receipt? = null
    ) {
        val response = Protocol(::Purchase)
        setBasePostBody(response, requestCmd)
        response.apply {
            jsonObj?.run {
                keys().forEach { key -> setParam(key, opt(key)) }
            }
            request {
                // Revenue is built only for the post-purchase step and only when a receipt is
                // given. Pre-purchase and purchase calls always pass null here.
                val analyticsRevenue =
                    if (iapV4Receipt != null && requestCmd == REQUEST_NETWORK_API.REQUEST_POST_PURCHASE) {
                        IAPV4Impl.createAnalyticsRevenue(iapV4Receipt)
                    } else {
                        null
                    }

                // When `sendAnalyticsRevenue` returns false, the exact URL and UTF-8 body are
                // handed to `IAPV4LogSender` along with the revenue. A result code of -1 (network
                // failure) also takes this path. If the offer throws, the error is only logged.
                if (!sendAnalyticsRevenue(it.response.iapV4Result, analyticsRevenue)) {
                    try {
                        IAPV4LogSender.offer(
                            it.coreRequest.url,
                            String(it.coreRequest.body, Charsets.UTF_8),
                            analyticsRevenue
                        )
                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAPNetwork] $requestCmd Exception: $e")
                    }
                }
            }
        }
    }

    /**
     * Passes the callback the server's `signature` field, or an empty string if that field is
     * missing. It passes null when the response failed or its content could not be read. The
     * callback runs on the main thread.
     */
    fun signature(
        requestCmd: REQUEST_NETWORK_API,
        jsonObj: JSONObject?,
        callback: (purchaseSignature: String?) -> Unit
    ) {
        val response = Protocol(::Signature)
        val handler = Handler(Looper.getMainLooper())
        setBasePostBody(response, requestCmd)
        response.apply {
            jsonObj?.run {
                keys().forEach { key -> setParam(key, opt(key)) }
            }

            request {
                val purchaseSignature = when {
                    it.response.isSuccess -> {
                        try {
                            it.response.contentJSONObject.optString("signature")
                        } catch (e: Exception) {
                            "create ResponseSignature Exception: $e, \noriginal: ${it.response}".let { message ->
                                LoggerImpl.w(message)
                            }
                            // A parse failure is treated the same as an unsuccessful response.
                            null
                        }
                    }

                    else -> {
                        null
                    }
                }

                handler.post {
                    callback(purchaseSignature)
                }
            }
        }
    }

    /**
     * Returns true when the purchase result needs no further logging. For code 0 it also sends the
     * revenue event, if one exists. Codes 1000503 and 1000512 return true without sending an
     * event. Every other code returns false, so the caller falls back to `IAPV4LogSender`.
     */
    internal fun sendAnalyticsRevenue(
        iapV4Result: Int,
        analyticsRevenue: AnalyticsImpl.AnalyticsRevenue?
    ): Boolean {
        LoggerImpl.dL(
            "[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: $analyticsRevenue"
        )
        // This second log line leaves out the revenue object that the previous line includes.
        LoggerImpl.dR("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: ")

        return when (iapV4Result) {
            0 -> {
                analyticsRevenue?.run {
                    AnalyticsImpl.sendRevenueEvent(this)
                }
                true
            }

            1000503, 1000512 -> {
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * Sets the shared fields on the given `Protocol` and returns that same instance.
     */
    private fun setBasePostBody(
        response: Protocol<*>,
        requestCmd: REQUEST_NETWORK_API
    ): Protocol<*> {
        LoggerImpl.i("[HiveIAPNetwork] basePostBody")

        return response.apply {
            val did = HiveLifecycle.account.did
            val account = HiveLifecycle.account

            setParam(HiveKeys.KEY_api, requestCmd.value)
            // A `selectedMarket` of 0 is sent as JSON null; any other value is sent as the number
            // itself.
            setParam(
                HiveKeys.KEY_market_id,
                if (IAPV4Impl.selectedMarket == 0) JSONObject.NULL else IAPV4Impl.selectedMarket
            )
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_appversion, Android.appVersion)
            setParam(HiveKeys.KEY_did, did)
            setParam(HiveKeys.KEY_country, Android.country)
            setParam(HiveKeys.KEY_vid_type, account.vidType)
            setParam(HiveKeys.KEY_vid, account.vid)

            // When `vid` is blank but `uid` is present, `vid` is set again with the `uid` value.
            // For example, if `vid` is null and `uid` is 123, then 123 is sent as `vid`.
            when {
                account.vid.isNullOrBlank() && !account.uid.isNullOrBlank() -> {
                    setParam(HiveKeys.KEY_vid, account.uid)
                }
            }

            setParam(HiveKeys.KEY_uid, account.uid)
            setParam(HiveKeys.KEY_vid_sessionkey, account.accessToken)
            setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)
            setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            setParam(HiveKeys.KEY_api_ver, 2)
        }
    }

    /**
     * Runs the check on a new thread and calls the callback on that same thread. If the
     * `com.android.vending` package is not installed, it reports false without asking about Play
     * services.
     */
    private fun checkGoogleService(context: Context, callback: (Boolean) -> Unit) {
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")

        Thread {
            val pm = context.packageManager
            try {
                pm.getPackageInfo("com.android.vending", 0)
            } catch (e: PackageManager.NameNotFoundException) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                callback(false)
                return@Thread
            }
            Android.isGooglePlayServicesAvailable(context).run {
                LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: $this")
                callback(this)
            }
        }.start()
    }

    /**
     * `value` is the string sent as the `api` parameter that names the endpoint for each request.
     */
    enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),
        REQUEST_PRODUCT("product"),
        REQUEST_PRE_PURCHASE("pre-purchase"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_POST_PURCHASE("post-purchase"),
        REQUEST_SIGNATURE("signature")
    }
}
