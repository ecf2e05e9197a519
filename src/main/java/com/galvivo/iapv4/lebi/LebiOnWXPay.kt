/*
 * Starts a WeChat Pay payment from a URI of order parameters and reports the result to a single
 * listener kept in shared state. purchaseLebiOnWechat stores the listener, order id and svc value,
 * then builds and signs a PayReq and sends it through one cached IWXAPI. The result comes back
 * only when an activity passes its intent to onActivityCreated or onActivityNewIntent, which
 * routes it into the event handler. The handler reports success, cancel or failure with a JSON
 * dump of the response and the stored order data, then clears the listener and order state, so
 * only one payment is tracked at a time.
 */
package com.galvivo.iapv4.lebi

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.wechat.WXPayConstants
import com.galvivo.iapv4.wechat.WXPayUtil
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONException
import org.json.JSONObject
import java.util.TreeMap

@SuppressLint("StaticFieldLeak")
object LebiOnWXPay {

    private val TAG = "WeChat"

    var wechatAppId = ""
        get() {
            if(field.isBlank()) {
                HiveLifecycle.getHiveConfigProviders()?.let { configProvider ->
                    try {
                        // If several keys match, the last one iterated wins; an entry without
                        // "@id" leaves the field empty, so the resource fallback still runs, and
                        // an exception stops the loop over the remaining keys.
                        for(key in configProvider.keys()) {
                            if(key.equals("wechat", true)) {
                                field = configProvider.getJSONObject(key)?.optString("@id", "") ?: ""
                            }
                        }
                    } catch(ignore: Exception) {
                        //ignore
                    }
                }
            }
            if(field.isBlank()) {
                try {
                    field = Resource.getString("wechat_appid") ?: ""
                } catch (ignore: Exception) {
                    // The App doesn't use resource offering wechat_appid
                    // ignore
                }
            }
            return field
        }

    var wechatPaymentKey = ""
        get() {
            if(field.isBlank()) {
                // ifBlank turns a blank key into null, so the elvis maps both null and blank to
                // empty and the next source is tried.
                field = Configuration.getWechatPaymentKey()?.let { it.ifBlank { null } } ?: ""
            }
            if(field.isBlank()) {
                HiveLifecycle.getHiveConfigProviders()?.let { configProvider ->
                    try {
                        for(key in configProvider.keys()) {
                            if(key.equals("wechat", true)) {
                                field = configProvider.getJSONObject(key)?.optString("@paymentKey", "") ?: ""
                            }
                        }
                    } catch(ignore: Exception) {
                        //ignore
                    }
                }
            }
            if(field.isBlank()) {
                try {
                    field = Resource.getString("wechat_key") ?: ""
                } catch (ignore: Exception) {
                    // The App doesn't use resource offering wechat_key
                    // ignore
                }
            }
            return field
        }

    /**
     * Order state for the payment in flight: set by purchaseLebiOnWechat, copied into every result
     * JSON, cleared by resetOrder.
     */
    private var mSvc: String? = null
    private var mOrderId: String? = null
    /**
     * Created once by getIWXAPI and reused afterwards, so the first caller's context and app id
     * decide how it is set up.
     */
    private var mIWXAPI: IWXAPI? = null

    /**
     * The only listener notified; each purchase call replaces it, so a result that arrives after a
     * newer purchase started goes to the newer listener.
     */
    private var mOnWXPayListener: OnWXPayListener? = null

    /**
     * Receives whatever handleIntent decodes; only a PayResp counts as a payment result, and any
     * other response type is reported as a failure.
     */
    private val mIWXAPIPayHandler = object: IWXAPIEventHandler {
        override fun onReq(baseReq: BaseReq) {
            LoggerImpl.d(TAG, "mIXAPIPayHandler : onReq!")
        }

        override fun onResp(baseResp: BaseResp) {
            LoggerImpl.d(TAG, "mIXAPIPayHandler : onResp!")
            when(baseResp) {
                is PayResp -> {
                    LoggerImpl.iL(TAG,
                        """
                    :: errCode     : ${baseResp.errCode}
                    :: errStr      : ${baseResp.errStr}
                    :: transaction : ${baseResp.transaction}
                    :: openId      : ${baseResp.openId}  
                """.trimIndent()
                    )
                    LoggerImpl.iR(TAG,
                        """
                    :: errCode     :
                    :: errStr      :
                    :: transaction :
                    :: openId      :
                """.trimIndent()
                    )
                    // ERR_OK and ERR_USER_CANCEL build the same JSON and differ only in which
                    // listener method receives it; every other code goes to
                    // callOnPurchaseFailBack, which sends errCode "-1" instead of the real code.
                    when (baseResp.errCode) {
                        BaseResp.ErrCode.ERR_USER_CANCEL -> {
                            // If building the JSON throws, the listener is still called, with
                            // null.
                            var dump: JSONObject? = try {
                                JSONObject().apply {
                                    put("errCode", baseResp.errCode)
                                    put("errStr", baseResp.errStr)
                                    // Receivers must read the transaction under the key
                                    // "transcation", spelled as written here.
                                    put("transcation", baseResp.transaction)
                                    put("openId", baseResp.openId)
                                    put("appId", wechatAppId)
                                    put("orderId", mOrderId)
                                    put("isSvc", mSvc)
                                }
                            } catch (e: Exception) {
                                LoggerImpl.w(TAG, ":: generating jsonData exception : ")
                                e.printStackTrace()
                                null
                            }
                            mOnWXPayListener?.onPurchaseCancel(dump)
                            // Reset runs after the listener returns, so the listener still sees
                            // the order fields in the dump, and a later duplicate response for
                            // this order finds no listener.
                            resetOrder()
                        }
                        BaseResp.ErrCode.ERR_OK -> {
                            var data: JSONObject? = try {
                                JSONObject().apply {
                                    put("errCode", baseResp.errCode)
                                    put("errStr", baseResp.errStr)
                                    put("transcation", baseResp.transaction)
                                    put("openId", baseResp.openId)
                                    put("appId", wechatAppId)
                                    put("orderId", mOrderId)
                                    put("isSvc", mSvc)
                                }
                            } catch (e: Exception) {
                                LoggerImpl.w(TAG, ":: generating jsonData exception : ")
                                e.printStackTrace()
                                null
                            }
                            mOnWXPayListener?.onPurchaseSuccess(data)
                            resetOrder()
                        }
                        else -> {
                            callOnPurchaseFailBack(mOnWXPayListener)
                        }
                    }
                }
                else -> {
                    callOnPurchaseFailBack(mOnWXPayListener)
                }
            }
        }

    }

    /**
     * Clears the listener and order data together; mIWXAPI is kept, so the API stays created and
     * registered.
     */
    private fun resetOrder() {
        mOnWXPayListener = null

        mOrderId = null
        mSvc = null
    }

    /**
     * If no API exists yet, getIWXAPI(null) creates one on HiveCoreInitProvider.initContext and
     * registers it under wechatAppId.
     */
    fun onActivityNewIntent(intent: Intent) {
        LoggerImpl.d(TAG, "WeChatImpl : onActivityNewIntent")
        val iwxApi = getIWXAPI(null)
        LoggerImpl.d(TAG, "mIWXAPI.handleIntent : ${iwxApi.handleIntent(intent, mIWXAPIPayHandler)}")
    }

    /**
     * Same routing as onActivityNewIntent, but for the intent that launched the activity; this may
     * be the first call that creates the API, with this activity as context.
     */
    fun onActivityCreated(activity: Activity) {
        LoggerImpl.d(TAG, "WeChatImpl : onActivityCreated")
        val iwxApi = getIWXAPI(activity)
        LoggerImpl.d(TAG, "mIWXAPI.handleIntent : ${iwxApi.handleIntent(activity.intent, mIWXAPIPayHandler)}")
    }

    /**
     * The dump is built before resetOrder, so it still holds the current order id and svc; the
     * order is reset even when no listener is passed, and errCode is the string "-1", not a
     * number.
     */
    internal fun callOnPurchaseFailBack(onWXPayListener: OnWXPayListener?) {
        if(onWXPayListener != null) {
            var dump: JSONObject? = try {
                JSONObject().apply {
                    put("errCode", "-1")
                    put("appId", wechatAppId)
                    put("orderId", mOrderId)
                    put("isSvc", mSvc)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
            onWXPayListener.onPurchaseFail(dump)
        }
        resetOrder()
    }

    /**
     * Passes a null app id, so a newly created API gets null at creation and is registered under
     * wechatAppId.
     */
    fun getIWXAPI(activity: Activity?): IWXAPI {
        return getIWXAPI(activity, null)
    }

    /**
     * Whenever a cached instance exists it is returned and both arguments are ignored; otherwise
     * the context falls back to HiveCoreInitProvider.initContext, and registerApp uses appid or,
     * when that is null, wechatAppId.
     */
    fun getIWXAPI(context: Context?, appid: String?): IWXAPI {
        return mIWXAPI ?: run {
            val ctx = context ?: HiveCoreInitProvider.initContext
            WXAPIFactory.createWXAPI(ctx, appid).also {
                it.registerApp(appid ?: wechatAppId)
                mIWXAPI = it
            }
        }
    }

    /**
     * If this is the first API access, it also creates and caches the instance with wechatAppId.
     */
    fun isWechatAppInstalled(context: Context): Boolean {
        val wxAPI = getIWXAPI(context, wechatAppId)
        return wxAPI.isWXAppInstalled
    }

    /**
     * Any failure before sending is reported through callOnPurchaseFailBack and clears the state;
     * a successful send leaves the listener and order fields in place until the handler receives
     * the response.
     */
    fun purchaseLebiOnWechat(activity: Activity, uri: Uri, listener: OnWXPayListener) {
        mOnWXPayListener = listener

        val partnerId = uri.getQueryParameter("partnerid")
        val prepayId = uri.getQueryParameter("prepay_id")

        val packageValue = uri.getQueryParameter("package")
        val cash = (uri.getQueryParameter("cash") ?: "0").toInt()
        val money = (uri.getQueryParameter("money") ?: "0").toInt()
        mOrderId = uri.getQueryParameter("orderid")
        val timeStamp = uri.getQueryParameter("timestamp")
        val sign = uri.getQueryParameter("sign")
        val nonceStr = uri.getQueryParameter("nonce_str")
        mSvc = uri.getQueryParameter("svc")

        val iwxApi = getIWXAPI(activity, wechatAppId)
        if(iwxApi.isWXAppInstalled) {
            val request = PayReq()
            request.appId = wechatAppId
            // The nonce is generated locally and signed together with the other request fields.
            request.nonceStr = WXPayUtil.generateNonceStr()
            // Ensures exactly one "Sign=" prefix: "Sign=WXPay" stays as it is and "WXPay" becomes
            // "Sign=WXPay"; a missing package gives "Sign=null", because null is joined as text.
            request.packageValue = (if(packageValue?.startsWith("Sign=") == true) "" else "Sign=") + packageValue
            request.partnerId = partnerId
            request.prepayId = prepayId
            // Current time shifted by 28800 seconds, cut to ten digits
            request.timeStamp = (WXPayUtil.getCurrentTimestamp() + 28800L).toString().substring(0, 10)

            val timesamp = WXPayUtil.getCurrentTimestamp()
            val threeHoursLater = timesamp + 28800000L
            val threeHoursLaterTimestamp = threeHoursLater.toString()
            val threeHoursLaterTimestampCheck = (timesamp + 28800L).toString()

            // TreeMap iterates in ascending key order, so the parameters reach the signer sorted
            // by name; the keys are the lowercase signature names, not the PayReq field names.
            val signParam = TreeMap<String, String>()
            signParam["appid"] = request.appId
            signParam["noncestr"] = request.nonceStr
            signParam["package"] = request.packageValue
            signParam["partnerid"] = request.partnerId
            signParam["prepayid"] = request.prepayId
            signParam["timestamp"] = request.timeStamp
            try {
                // If signing throws, the purchase ends with a failure callback, and the request is
                // never sent.
                request.sign = WXPayUtil.generateSignature(signParam, wechatPaymentKey, WXPayConstants.SignType.HMACSHA256)
            } catch (e: Exception) {
                e.printStackTrace()
                callOnPurchaseFailBack(mOnWXPayListener)
                return
            }

            // The checkArgs result is only logged and does not stop the send.
            LoggerImpl.d("request.checkArgs() : ${request.checkArgs()}")

            // A WeChat install reporting an API level below the SDK's payment minimum fails at
            // once, without sending.
            if(iwxApi.wxAppSupportAPI >= Build.PAY_SUPPORTED_SDK_INT) {
                // The order id is passed to WXPayEntryActivity only when the URI carried one.
                mOrderId?.let {
                    WXPayEntryActivity.setOrderId(it)
                }
                // true only means the request was handed to WeChat; the actual outcome arrives
                // later through the handler.
                if(!iwxApi.sendReq(request)) {
                    callOnPurchaseFailBack(mOnWXPayListener)
                }
            } else {
                // 지원되지 않는 앱이면 결제 실패 상호 호출
                callOnPurchaseFailBack(mOnWXPayListener)
            }
        } else {
            // 앱이 설치돼 있지 않으면 결제 실패 상호 호출
            callOnPurchaseFailBack(mOnWXPayListener)
        }
    }

    /**
     * Each callback gets the JSON dump, or null if building it threw; fail is also used for
     * non-payment responses and for errors before sending.
     */
    interface OnWXPayListener {
        fun onPurchaseSuccess(data: JSONObject?)
        fun onPurchaseFail(data: JSONObject?)
        fun onPurchaseCancel(data: JSONObject?)
    }
}
