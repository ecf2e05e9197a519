/*
 * Sends signed form posts to the Lebi store server for the item list, a purchase and the balance,
 * and turns each JSON reply into a typed value or an error. Each public call names its API, its
 * two error codes and a parser, and hands them to request, which works on its own thread. request
 * builds the body with basePostBody, which adds account, session and API-specific fields and a
 * signature over the sorted pairs, then post picks the URL and sends it. Each outcome, success or
 * failure, reaches the listener on the main thread.
 */
package com.galvivo.iapv2.lebi

import android.os.Handler
import android.os.Looper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.lebi.LebiStoreBalance
import com.galvivo.iapv4.lebi.LebiStoreItemList
import com.galvivo.iapv4.lebi.LebiStorePurchaseInfo
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.StringUtil
import com.prilerex.hiveprotocol.UrlManager
import java.net.URLEncoder
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Talks to the LebiStore API: item list, purchase and balance. Each call runs on its own thread
 * and answers its listener on the main thread.
 */
internal object LebiStoreHelper {

    /**
     * Each value is sent as the protocol field; the same entry also picks the URL in post and the
     * extra field in basePostBody.
     */
    private enum class REQUEST_LEBISTORE_NETWORK_API(val value: String) {
        REQUEST_LEBISTORE_API_INITIALIZE("item_info"),
        REQUEST_LEBISTORE_API_PURCHASE("purchase"),
        REQUEST_LEBISTORE_API_BALANCE("balance_inquiry"),
    }

    /**
     * LebiStore 초기화: 정상 시에는 LebiStoreItemList, 비정상 시에는 오류 정보와 null
     */
    fun initialize(listener: (ResultAPI, LebiStoreItemList?) -> Unit) {
        LoggerImpl.v("[LebiStoreHelper] initialize")
        // The item list call sends no fields of its own; basePostBody adds appid for it. On
        // success the itemlist array is serialized again and handed to LebiStoreItemList.
        request(REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_INITIALIZE, HashMap(), "initialize",
            ResultAPI.Code.IAPLebiInitializeNetworkError, ResultAPI.Code.IAPLebiInitializeJsonException,
            { LebiStoreItemList(it.getJSONArray("itemlist").toString()) }, listener)
    }

    /**
     * LebiStore 구매 요청: 정상 시에는 구매 정보인 LebiStorePurchaseInfo, 비정상 시에는 오류 정보와 null
     */
    fun purchase(pid: String, marketPid: String, info: String?, listener: (ResultAPI, String, String, String?, LebiStorePurchaseInfo?) -> Unit) {
        LoggerImpl.v("[LebiStoreHelper] purchase")
        // Only marketPid goes to the server, as billitemid; pid and info are never sent and come
        // back to the listener unchanged with the result, so the caller can match the answer to
        // its request.
        request(REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_PURCHASE, hashMapOf("billitemid" to marketPid), "purchase",
            ResultAPI.Code.IAPLebiPurchaseNetworkError, ResultAPI.Code.IAPLebiPurchaseJsonException,
            { LebiStorePurchaseInfo(it.getJSONObject("purchase_info").toString()) }) { result, purchaseInfo ->
            listener(result, pid, marketPid, info, purchaseInfo)
        }
    }

    /**
     * Lebi 잔액 조회: 정상 시에는 LebiStoreBalance, 비정상 시에는 오류 정보와 null
     */
    fun balance(listener: (ResultAPI, LebiStoreBalance?) -> Unit) {
        LoggerImpl.v("[LebiStoreHelper] balance")
        // A reply with result_code 200 but no balance object fails in the parser and is reported
        // with the balance JSON error code and a null value.
        request(REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_BALANCE, HashMap(), "balance",
            ResultAPI.Code.IAPLebiBalanceNetworkError, ResultAPI.Code.IAPLebiBalanceParamJsonException,
            { LebiStoreBalance(it.getJSONObject("balance").toString()) }, listener)
    }

    /**
     * 레비 잔액 충전 URL
     */
    val chargeUrl: String
        get() = UrlManager.LebiWeb.charge

    /**
     * Posts one request and answers the listener on the main thread: result_code 200 gives the
     * parsed value, any other code, a transport failure or a parse failure gives an error and null.
     */
    private fun <T> request(
        requestType: REQUEST_LEBISTORE_NETWORK_API,
        params: HashMap<String, String>,
        name: String,
        networkErrorCode: ResultAPI.Code,
        jsonErrorCode: ResultAPI.Code,
        parse: (JSONObject) -> T,
        listener: (ResultAPI, T?) -> Unit
    ) {
        // The handler is bound to the main looper before the thread starts, so the listener runs
        // on the main thread whatever thread called request.
        val handler = Handler(Looper.getMainLooper())
        Thread {
            // Stays null unless parse returns; if parse throws JSONException, the listener gets
            // jsonErrorCode and null.
            var value: T? = null
            val result: ResultAPI = try {
                val response = post(requestType, basePostBody(requestType, params))
                // post gives null when the reply had no content; that case has its own code rather
                // than networkErrorCode.
                if (response == null) {
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiPostException, "[LebiStoreHelper] post Exception: bad response")
                } else {
                    val jsonResponse = JSONObject(response)
                    // A reply without an int result_code throws JSONException and is reported with
                    // jsonErrorCode.
                    val resultCode = jsonResponse.getInt("result_code")
                    val resultMsg = jsonResponse.optString("result_msg", "[LebiStoreHelper] $name failed. Code: $resultCode")
                    // Only 200 counts as success; any other code, e.g. 401, becomes RESPONSE_FAIL
                    // with networkErrorCode even though the transport worked, and the server's
                    // result_msg is passed on.
                    if (resultCode == 200) {
                        value = parse(jsonResponse)
                        ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, resultMsg)
                    } else {
                        LoggerImpl.w("[LebiStoreHelper] $name failed: $resultCode")
                        ResultAPI(ResultAPI.RESPONSE_FAIL, networkErrorCode, resultMsg)
                    }
                }
            } catch (e: JSONException) {
                LoggerImpl.w("[LebiStoreHelper] $name failed: $e")
                ResultAPI(ResultAPI.NETWORK, jsonErrorCode, "[LebiStoreHelper] $name failed: $e")
            } catch (e: Exception) {
                LoggerImpl.w("[LebiStoreHelper] post Exception: $e")
                ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.IAPLebiInternalRequestException, e.toString())
            }
            LoggerImpl.d("[LebiStoreHelper] $name result: $result")
            handler.post { listener(result, value) }
        }.start()
    }

    /**
     * LebiStore API 호출에 필요한 기본 파라미터
     */
    private fun basePostBody(requestType: REQUEST_LEBISTORE_NETWORK_API, params: HashMap<String, String>): HashMap<String, String> {
        LoggerImpl.i("[LebiStoreHelper] basePostBody")
        // Writes into the caller's map and returns that same map, so the map passed by a public
        // method ends up as the whole signed body.
        params["protocol"] = requestType.value

        val account = HiveLifecycle.getAccount()
        // An account without a uid is sent as uid 0 with its accessToken as session; an account
        // with a uid sends its uidSession instead.
        if (account.uid.isNullOrEmpty()) {      // uid 가 없는 계정
            params["uid"] = "0"
            params["session_hive"] = account.accessToken ?: ""    // legacy token
        } else {    // uid 가 발급된 계정
            params["uid"] = account.uid ?: ""
            params["session_hive"] = account.uidSession ?: ""
        }
        // vid 가 발급된 계정
        if (!account.vid.isNullOrEmpty()) {
            params["vid"] = account.vid ?: ""
            params["vidType"] = account.vidType ?: ""
            params["session_lc"] = account.accessToken ?: ""
        }
        params["did"] = account.did ?: ""

        // Adds the one field each API needs: appid for the item list, a fixed trade_code for
        // purchase, nothing for balance.
        when (requestType) {
            REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_INITIALIZE -> params["appid"] = Configuration.appId
            REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_PURCHASE -> params["trade_code"] = "03"
            REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_BALANCE -> {}
        }

        // 서명에 필요
        params["corp"] = "c2s"
        // The signature is the hex MD5 of the sorted, unencoded pairs with corp included and sign
        // itself left out, followed by the key; e.g. {uid=0, corp=c2s} signs "corp=c2s&uid=0&key="
        // plus the key. A field added after this line is not covered, and a null digest gives an
        // empty hex string.
        params["sign"] = StringUtil.toHexString(Crypto.md5((join(params) + "&key=YOUR_LEBISTORE_SIGN_KEY").toByteArray(Charsets.UTF_8)) ?: ByteArray(0))
        LoggerImpl.i("[LebiStoreHelper] basePostBody params: ${params.keys}")
        return params
    }

    // key=value pairs in key order, joined with '&'; each value passes through encode
    private fun join(params: Map<String, String>, encode: (String) -> String = { it }) = TreeMap(params).entries.joinToString("&") { "${it.key}=${encode(it.value)}" }

    /**
     * LebiStore API 를 post 방식으로 요청; null when the server sent no content.
     */
    private fun post(requestType: REQUEST_LEBISTORE_NETWORK_API, params: Map<String, String>): String? {
        // The URL comes from the same enum entry as the protocol field, so both always match.
        val url = when (requestType) {
            REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_INITIALIZE -> UrlManager.LebiApiV2.initialize
            REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_PURCHASE -> UrlManager.LebiApiV2.purchase
            REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_BALANCE -> UrlManager.LebiApiV2.balance
        }
        LoggerImpl.v("[LebiStoreHelper] Posting '${params.keys}' to $url")
        // Only values are URL-encoded as UTF-8, keys are sent as they are; the body goes out as
        // form data while Accept asks for JSON.
        val request = Request(url = url, contentType = Request.ContentType.URL_ENCODING, body = join(params) { URLEncoder.encode(it, "UTF-8") }.toByteArray(Charsets.UTF_8))
        request.header["Accept"] = Request.ContentType.JSON.value
        // Blocking call, which is why request runs it on its own thread; a body that is present
        // but not JSON fails later in JSONObject.
        return Network.sync(request).content?.toString(Charsets.UTF_8)
    }
}
