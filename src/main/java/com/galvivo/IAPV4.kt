/*
 * Wraps in-app purchase calls as a facade. Each public call logs its arguments through LoggerImpl,
 * hands the work to IAPV4Impl, then logs a return, and results reach the caller through the
 * listener interfaces declared here. The uid and WeChat setters write straight into shared state
 * held by HiveLifecycle's account and LebiOnWXPay. IAPV4Type maps numeric market ids to stores,
 * and IAPV4Product is built from fields or parsed from a product JSON string. The abstract
 * IAPV4Receipt serializes itself and can build a Base64 payload from the product, the account and
 * the configuration.
 */
package com.galvivo

import android.util.Base64
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONException
import org.json.JSONObject

object IAPV4 {

    /**
     * Holds the simple class name, "IAPV4", which is the log tag for every call in this object;
     * getTAG exposes the same value.
     */
    private val TAG = IAPV4::class.java.simpleName
    fun getTAG(): String {
        return TAG
    }

    /**
     * Every delegating method follows this pattern: a called log, the IAPV4Impl call, then a
     * return log with an empty message. The return log only marks that the delegate call came
     * back. The outcome arrives through the listener, at a time IAPV4Impl decides.
     */
    fun marketConnect(listener : IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.marketConnect(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getProductInfo(listener : IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.getProductInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getSubscriptionProductInfo(listener : IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.getSubscriptionProductInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * additionalInfo is written to the log in full here, and also in voidPurchase.
     */
    fun purchase(marketPid : String ,  additionalInfo : String?, listener : IAPV4PurchaseListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, additionalInfo, listener))
        IAPV4Impl.purchase(marketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun purchaseSubscriptionUpdate(marketPid : String, oldMarketPid : String?, additionalInfo : String?, listener : IAPV4PurchaseListener) {
        // Only the length of additionalInfo is logged, or an empty string when it is null.
        // oldMarketPid is passed on but never logged.
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, additionalInfo?.length ?: "", listener))
        IAPV4Impl.purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun voidPurchase(marketPid : String ,  additionalInfo : String?, listener : IAPV4PurchaseListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, additionalInfo, listener))
        IAPV4Impl.voidPurchase(marketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun restore(listener : IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.restore(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun restoreSubscription(listener : IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.restoreSubscription(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun voidRestore(listener : IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.voidRestore(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun transactionFinish(marketPid : String, listener : IAPV4TransactionFinishListener){
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("marketPid = %s listener = %s", marketPid, listener))
        IAPV4Impl.transactionFinish(marketPid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun voidTransactionFinish(marketPid : String, listener : IAPV4TransactionFinishListener){
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("marketPid = %s listener = %s", marketPid, listener))
        IAPV4Impl.voidTransactionFinish(marketPid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Only the listener is logged; the marketPidList contents are passed to IAPV4Impl without
     * being written to the log.
     */
    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener : IAPV4TransactionMultiFinishListener){
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.transactionMultiFinish(marketPidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showMarketSelection(listener : IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.showMarketSelection(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getBalanceInfo(listener : IAPV4BalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.getBalanceInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showCharge(listener : IAPV4BalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.showCharge(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun checkPromotePurchase(listener : IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.checkPromotePurchase(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun setPromotePurchaseMarketPid(marketPID : String) {
        // The pid is joined by plain string concatenation, so a value that cannot be null always
        // appears literally in the log.
        LoggerImpl.apiCalledLog(TAG, "marketPID : " + marketPID)
        IAPV4Impl.setPromotePurchaseMarketPid(marketPID)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Maps the numeric IAPV4Impl.selectedMarket through findValue. For example, 2 gives
     * GOOGLE_PLAYSTORE, while an unlisted id such as 99 gives NOT_SELECTED.
     */
    fun getSelectedMarket():IAPV4Type {
        LoggerImpl.apiCalledLog(TAG, "")
        val result = IAPV4Type.findValue(IAPV4Impl.selectedMarket)
        LoggerImpl.apiReturnLog(getTAG(), "getSelectedMarket : " + result)
        return result
    }

    fun setUid(uid: String?) {
        // Writes into the account object returned by HiveLifecycle.getAccount(). Receipts read uid
        // from their account when setBypassInfo builds its payload.
        HiveLifecycle.getAccount().uid = uid
    }
    fun getWechatAppId(): String {
        return LebiOnWXPay.wechatAppId
    }
    fun setWechatAppId(wechatAppId: String?) {
        // A null id is stored as an empty string, so getWechatAppId returns "" rather than null
        // after it.
        LebiOnWXPay.wechatAppId = wechatAppId ?: ""
    }
    fun getWechatPaymentKey() : String {
        return LebiOnWXPay.wechatPaymentKey
    }
    fun setWechatPaymentKey(wechatPaymentKey: String?) {
        // As with the app id, a null key is stored as an empty string.
        LebiOnWXPay.wechatPaymentKey = wechatPaymentKey ?: ""
    }

    /**
     * value is the numeric market id: findValue matches on it, and setBypassInfo sends it as the
     * market id. displayName is human-readable text only.
     */
    enum class IAPV4Type constructor(val value : Int , val displayName : String) {
        /**
         * No Selected Store.
         */
        NOT_SELECTED (0 , "Not Selected Store"),

        /**
         * Apple App Store
         */
        APPLE_APPSTORE(1 , "Apple App Store"),

        /**
         * Google Play Store
         */
        GOOGLE_PLAYSTORE(2 , "Google Play Store"),

        /**
         * Hive (Lebi)
         */
        HIVE_LEBI(3 , "Hive Lebi"),

        /**
         * ONE Store
         */
        ONESTORE(4 , "OneStore"),

        /**
         * Amazon App Store
         */
        AMAZON_APPSTORE(5 , "Amazon App Store"),

        /**
         * Samsung Galaxy Store
         */
        SAMSUNG_GALAXYSTORE(6 , "Samsung Galaxy Store"),

        /**
         * Huawei App Gallery
         */
        HUAWEI_APPGALLERY(7 , "Huawei App Gallery"),

        /**
         * Funtap
         */
        FUNTAP(8 , "Funtap"),

        /**
         * Oppo App Market
         */
        OPPO_APPMARKET(9, "OPPO App Market"),

        /**
         * Vivo App Store
         */
        VIVO_APPSTORE(10, "VIVO App Store"),

        /**
         * Tencent MyApp Store
         */
        TENCENT_APPSTORE(11, "Tencent Myapp"),

        /**
         * Xiaomi App Store
         */
        XIAOMI_APPSTORE(12, "Xiaomi App Store"),

        /**
         * Huawei App Gallery China
         */
        HUAWEI_APPGALLERY_CHINA(13, "Huawei App Gallery China"),

        /**
         * Facebook Cloud Game
         */
        FACEBOOK_CLOUD_GAME(14, "Facebook Cloud Game");

        /**
         * The id as decimal text, for example ONESTORE gives "4".
         */
        val stringValue : String get() = value.toString()

        companion object{
            // Ids 0 through 14 each map to the constant with that value. Any other number,
            // including negatives, falls to NOT_SELECTED, so a caller cannot tell an unknown id
            // from an explicit 0.
            fun findValue(marketId : Int) : IAPV4Type {
                return when(marketId){
                    0 -> NOT_SELECTED
                    1 -> APPLE_APPSTORE
                    2 -> GOOGLE_PLAYSTORE
                    3 -> HIVE_LEBI
                    4 -> ONESTORE
                    5 -> AMAZON_APPSTORE
                    6 -> SAMSUNG_GALAXYSTORE
                    7 -> HUAWEI_APPGALLERY
                    8 -> FUNTAP
                    9 -> OPPO_APPMARKET
                    10 -> VIVO_APPSTORE
                    11 -> TENCENT_APPSTORE
                    12 -> XIAOMI_APPSTORE
                    13 -> HUAWEI_APPGALLERY_CHINA
                    14 -> FACEBOOK_CLOUD_GAME
                    else -> NOT_SELECTED
                }
            }
        }
    }

    interface IAPV4RestoreListener {
        fun onIAPV4Restore(result : ResultAPI, iapv4ReceiptList : ArrayList<IAPV4Receipt>?)
    }

    interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result : ResultAPI, iapV4Receipt : IAPV4Receipt?)
    }

    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result : ResultAPI, iapV4TypeList : ArrayList<IAPV4Type>?)
    }

    interface IAPV4ProductInfoListener {
        /**
         * Besides the product list, which is null-capable, a balance integer is delivered
         * alongside the result.
         */
        fun onIAPV4ProductInfo(result : ResultAPI, iapV4ProductList : ArrayList<IAPV4Product>?, balance : Int)
    }

    interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid : String)
    }

    interface IAPV4TransactionMultiFinishListener {
        fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList : ArrayList<String>)
    }

    interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(result : ResultAPI, balance : Int)
    }

    interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid : String?)
    }

    /**
     * Can be created three ways: empty, from explicit fields, or by parsing a product JSON string.
     * Fields not set by the chosen constructor keep the defaults declared below.
     */
    class IAPV4Product : DataModel {
        constructor()

        /**
         * This constructor leaves displayOriginalPrice, originalPrice, iconURL and coinsReward at
         * their defaults ("", 0.0, "" and 0).
         */
        constructor(
            productType : String,
            marketPid : String,
            currency : String,
            price : Double,
            displayPrice : String,
            title : String,
            description : String,
            originalJson : String
        ){
            this.productType = productType
            this.marketPid = marketPid
            this.currency = currency
            this.price = price
            this.displayPrice = displayPrice
            this.title = title
            this.description = description
            this.originalJson = originalJson
        }

        var productType = ""
        var marketPid = ""
        var currency = ""
        var displayPrice = ""
        var title = ""
        var description = ""
        var originalJson = ""
        var displayOriginalPrice = ""
        var price : Double = 0.0
        var originalPrice : Double = 0.0
        var iconURL = ""
        var coinsReward : Int  = 0

        /**
         * Parses snake_case keys, and missing optional keys keep their defaults. A blank string
         * throws before parsing, and malformed JSON throws from the JSONObject constructor.
         */
        constructor(jsonProductInfo: String): this() {
            if (jsonProductInfo.isNullOrBlank()) {
                throw JSONException("jsonProductInfo is null")
            }

            // The raw input is kept verbatim, so originalJson preserves fields this class does not
            // read.
            originalJson = jsonProductInfo
            val obj = JSONObject(originalJson)
            productType = obj.optString("product_type", "")
            // marketPid must be read before the display_price check so the error message can name
            // the product. For example, {"market_pid":"p1","price":1.99} throws "jsonProductInfo
            // (p1) display_price is empty."
            marketPid = obj.optString("market_pid", "")
            currency = obj.optString("currency", "")
            price = obj.optDouble("price", 0.0)
            // display_price is the only required field. optString without a fallback yields "" for
            // a missing key, so an absent key or a blank value both throw.
            displayPrice = obj.optString("display_price").also {
                if (it.isBlank()) throw JSONException("jsonProductInfo (" + marketPid + ") display_price is empty.")
            }
            title = obj.optString("title", "")
            description = obj.optString("description", "")
            displayOriginalPrice = obj.optString("display_original_price", "")
            originalPrice = obj.optDouble("original_price", 0.0)
            // The input key is "iconUrl", while toJSON writes "iconURL".
            iconURL = obj.optString("iconUrl", "")
            coinsReward = obj.optInt("coins_reward", 0)
        }

        override fun toString(): String {
            return "[IAPV4Product]\n" +
                    "    productType: " + productType + "\n" +
                    "    marketPid: " + marketPid + "\n" +
                    "    currency: " + currency + "\n" +
                    "    price: " + price + "\n" +
                    "    displayPrice: " + displayPrice + "\n" +
                    "    title: " + title + "\n" +
                    "    description: " + description + "\n" +
                    "    display_original_price: " + displayOriginalPrice + "\n" +
                    "    original_price: " + originalPrice + "\n" +
                    "    iconURL: " + iconURL + "\n" +
                    "    coinsReward: " + coinsReward + "\n"
        }

        /**
         * Writes camelCase keys that differ from the snake_case keys the JSON constructor reads,
         * and description is written as "productDescription". Passing this output back into
         * IAPV4Product(String) does not restore the fields.
         */
        override fun toJSON(): JSONObject {
            val obj = JSONObject()
            obj.put("productType", productType)
            obj.put("marketPid", marketPid)
            obj.put("currency", currency)
            // JSONObject.put rejects NaN doubles with a JSONException, so a NaN price is left out
            // instead of failing the whole object.
            if (!price.isNaN()) {
                obj.put("price", price)
            }
            obj.put("displayPrice", displayPrice)
            obj.put("title", title)
            obj.put("productDescription", description)
            obj.put("originalJson", originalJson)
            obj.put("displayOriginalPrice", displayOriginalPrice)
            if (!originalPrice.isNaN()) {
                obj.put("originalPrice", originalPrice)
            }
            obj.put("iconURL", iconURL)
            obj.put("coinsReward", coinsReward)
            return obj
        }
    }

    /**
     * Subclasses supply the receipt text, purchase log, bypass info and unique id. account
     * defaults to whatever HiveLifecycle.getAccount() returns at the moment the receipt is
     * constructed.
     */
    abstract class IAPV4Receipt(
        val type: IAPV4Type,
        val product: IAPV4Product,
        val receiptLevel: Int,
        val account: HiveLifecycle.HiveAccount = HiveLifecycle.getAccount()
    ) : DataModel() {
        abstract val purchaseLog: JSONObject
        abstract val hiveiapReceipt: String
        abstract val bypassInfo: String

        /**
         * Although deprecated, the value is still included in toString and toJSON.
         */
        @Deprecated("v4.15.2")
        var additionalInfo: String? = null

        /**
         * Builds a JSON object of market id, app, device, account, configuration and product
         * fields plus hiveiapReceipt, then returns it as Base64 text without storing it. Because
         * it reads the abstract hiveiapReceipt, a subclass should call it only once that value is
         * available.
         */
        protected fun setBypassInfo(): String {
            var encodedValue: String

            // The try works as an expression: whichever object the try or the catch yields is then
            // serialized and encoded in the chained call below.
            encodedValue = try {
                val hiveBypassInfo = JSONObject()
                hiveBypassInfo.put(HiveKeys.KEY_market_id, type.value)
                hiveBypassInfo.put(HiveKeys.KEY_appid, Configuration.appId)
                hiveBypassInfo.put(HiveKeys.KEY_appversion, Android.appVersion)
                hiveBypassInfo.put(HiveKeys.KEY_did, account.did)
                hiveBypassInfo.put(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
                hiveBypassInfo.put(HiveKeys.KEY_country, Android.country)
                hiveBypassInfo.put(HiveKeys.KEY_language, Android.language)
                hiveBypassInfo.put(HiveKeys.KEY_game_language, Configuration.gameLanguage)
                hiveBypassInfo.put(HiveKeys.KEY_vid, account.vid)
                hiveBypassInfo.put(HiveKeys.KEY_vid_type, account.vidType)
                hiveBypassInfo.put(HiveKeys.KEY_uid, account.uid)
                hiveBypassInfo.put(HiveKeys.KEY_server_id, Configuration.serverId)
                hiveBypassInfo.put(HiveKeys.KEY_device_model, Android.deviceModel)
                hiveBypassInfo.put(HiveKeys.KEY_os_version, Android.getOSVersion())
                hiveBypassInfo.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
                hiveBypassInfo.put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                hiveBypassInfo.put(HiveKeys.KEY_price, product.price)
                hiveBypassInfo.put(HiveKeys.KEY_original_price, product.originalPrice)
                hiveBypassInfo.put(HiveKeys.KEY_currency, product.currency)
                hiveBypassInfo.put(HiveKeys.KEY_market_pid, product.marketPid)
                hiveBypassInfo.put(HiveKeys.KEY_hiveiap_receipt, hiveiapReceipt)
                hiveBypassInfo.put(HiveKeys.KEY_receipt_level, receiptLevel)
                hiveBypassInfo.put(HiveKeys.KEY_hive_timezone, Configuration.timezone)
                hiveBypassInfo.put(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
                // The filled object is the try's value; it is returned only if every put above
                // succeeded.
                hiveBypassInfo
            } catch (e: Throwable) {
                // If any step throws, everything is replaced by an empty object, so the result is
                // the Base64 of "{}", which is "e30=", rather than a partial payload.
                JSONObject()
            }.toString().let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }

            return encodedValue
        }

        abstract val uniqueId: String

        /**
         * Embeds the product's own multi-line toString. Reading hiveiapReceipt here relies on the
         * subclass having set it.
         */
        override fun toString(): String {
            return "[IAPV4Receipt $type]\n" +
                    "    type: " + type + "\n" +
                    "    product: " + product + "\n" +
                    "    (Deprecated)additionalInfo: " + additionalInfo + "\n" +
                    "    hiveiapReceipt: " + hiveiapReceipt
        }

        /**
         * A failing put is caught and printed, and the object is returned with only the keys added
         * before the failure. When additionalInfo is null, JSONObject.put with a null value
         * removes the key, so "additionalInfo" is simply absent.
         */
        override fun toJSON(): JSONObject {
            val obj = JSONObject()
            try {
                obj.put("type", type.name)
                obj.put("product", product.toJSON())
                obj.put("additionalInfo", additionalInfo)
                obj.put("hiveiapReceipt", hiveiapReceipt)
                obj.put("bypassInfo", bypassInfo)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return obj
        }
    }
}
