/*
 * Exposes in-app purchase operations as a singleton whose seven listener-taking functions each log
 * their arguments through LoggerImpl.apiCalledLog, pass the same arguments to IAPV2Impl, then log
 * an empty return message. None of them returns a value, so results reach the caller only through
 * the listener interfaces declared here. The nested models turn JSON text into objects: an IAPShop
 * parses its own fields and builds one IAPProduct per entry of its "product_list" array, and an
 * IAPReceipt pairs a product with a transaction id and additional info.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.IAPV2Impl

object IAP {
    /**
     * Evaluates to "IAP" and is the tag on every call and return log below.
     */
    val TAG: String = IAP::class.java.simpleName

    fun initialize(listener: IAPMarketInfoListener) {
        // The return log runs only after IAPV2Impl returns, so an exception thrown by the delegate
        // skips it.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV2Impl.initialize(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("locationCode = %s, listener = %s", locationCode, listener))
        IAPV2Impl.getShopInfo(locationCode, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun purchase(gamePid: String, additionalInfo: String?, listener: IAPPurchaseReceiptListener) {
        // A null additionalInfo is logged as an empty string, but the null itself is what gets
        // forwarded to IAPV2Impl.
        LoggerImpl.apiCalledLog(TAG, String.format("pid = %s, additionalInfo = %s, listener = %s", gamePid, additionalInfo ?: "", listener))
        IAPV2Impl.purchase(gamePid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun restoreReceipt(listener: IAPRestoreReceiptListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV2Impl.restoreReceipt(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showMarketSelection(listener: IAPMarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV2Impl.showMarketSelection(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV2Impl.getBalanceInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showCharge(listener: IAPBalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV2Impl.showCharge(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Read from IAPV2Impl on every access, not cached here, and typed as a plain Int rather than
     * IAPType.
     */
    val selectedMarket: Int
        get() = IAPV2Impl.selectedMarket

    /**
     * The codes differ from the ordinals: GOOGLE_PLAYSTORE has ordinal 1 but value 2, so compare
     * or store value, not ordinal.
     */
    enum class IAPType {
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        HIVE_LEBI(3);

        val value: Int

        private constructor(value: Int) {
            this.value = value
        }

        /**
         * Decimal text of value, e.g. HIVE_LEBI gives "3".
         */
        val stringValue: String
            get() = value.toString()
    }

    interface IAPMarketInfoListener {
        fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPType>?)
    }

    interface IAPShopInfoListener {
        fun onIAPShopInfo(result: ResultAPI, iapShop: IAPShop?, balance: Int)
    }

    interface IAPPurchaseReceiptListener {
        fun onIAPPurchaseReceipt(result: ResultAPI, iapReceipt: IAPReceipt?)
    }

    interface IAPRestoreReceiptListener {
        fun onIAPRestoreReceipt(result: ResultAPI, receiptList: ArrayList<IAPReceipt>?)
    }

    interface IAPBalanceInfoListener {
        fun onIAPBalance(result: ResultAPI, balance: Int)
    }

    /**
     * Can be built empty, from explicit values, or from shop JSON text.
     */
    class IAPShop : DataModel {
        /**
         * Holds the exact text given to the JSON constructor; the field-wise constructor stores
         * whatever text the caller passes.
         */
        var originalJson: String? = null
        var locationCode: String? = null
        var shopId = 0
        var shopType: String? = null
        /**
         * Still filled from the "badge" key by the JSON constructor.
         */
        @Deprecated("")
        var badgeExist = false
        @Deprecated("")
        var badgeImageUrl: String? = null
        var productList: MutableList<IAPProduct>? = null

        constructor() {}
        constructor(
            locationCode: String?,
            shopId: Int,
            shopType: String?,
            badgeExist: Boolean,
            badgeImageUrl: String?,
            originalJson: String?,
            productList: MutableList<IAPProduct>?
        ) {
            this.locationCode = locationCode
            this.shopId = shopId
            this.shopType = shopType
            this.badgeExist = badgeExist
            this.badgeImageUrl = badgeImageUrl
            this.originalJson = originalJson
            this.productList = productList
        }

        @Throws(JSONException::class)
        constructor(jsonShopInfo: String?) {
            // Blank text such as "  " is rejected like null, before any parsing.
            if (jsonShopInfo == null || jsonShopInfo.isBlank()) {
                throw JSONException("jsonShopInfo is null")
            }
            originalJson = jsonShopInfo
            val shopInfo: JSONObject = JSONObject(jsonShopInfo)
            // optString yields "" and optInt yields 0 for missing keys, so absent scalar fields
            // never fail; only the product list is required.
            locationCode = shopInfo.optString("location_code")
            shopId = shopInfo.optInt("shop_id")
            shopType = shopInfo.optString("type")
            // Any nonzero badge counts as true, e.g. 2 gives true, while a missing key reads as 0
            // and gives false.
            badgeExist = (shopInfo.optInt("badge") != 0)
            badgeImageUrl = shopInfo.optString("badge_img_url")
            // optJSONArray returns null when the key is missing or not an array, which
            // createProductList turns into a JSONException, so such a shop cannot be built from
            // JSON.
            productList = createProductList(shopInfo.optJSONArray("product_list"))
        }

        @Throws(JSONException::class)
        fun createProductList(jsonProductArray: JSONArray?): MutableList<IAPProduct> {
            if (jsonProductArray == null) {
                throw JSONException("Invalid shop product list")
            }
            val productCount: Int = jsonProductArray.length()
            val tmpProductList: MutableList<IAPProduct> = ArrayList<IAPProduct>(productCount)
            for (i in 0..<productCount) {
                // Each element is written back to text and reparsed, so the product's originalJson
                // holds that element's own JSON.
                tmpProductList.add(IAPProduct(jsonProductArray.getJSONObject(i).toString()))
            }
            return tmpProductList
        }

        /**
         * Leaves out originalJson, and appends nothing after the productList label when the list
         * is null.
         */
        override fun toString(): String {
            val sb: StringBuilder = StringBuilder()
            sb.append("[IAPShop]")
            sb.append("\n    locationCode: " + locationCode)
            sb.append("\n    shopId: " + shopId)
            sb.append("\n    shopType: " + shopType)
            sb.append("\n    badgeExist: " + badgeExist)
            sb.append("\n    badgeImageUrl: " + badgeImageUrl)
            sb.append("\n    productList: ")
            productList?.let {
                for (product: IAPProduct in it) {
                    sb.append("\n" + product)
                }
            }
            sb.append("\n")
            return sb.toString()
        }
    }

    /**
     * Requires non-blank JSON; the String fields can stay non-null because optString returns ""
     * for missing keys.
     */
    class IAPProduct @Throws(JSONException::class) constructor(jsonProductInfo: String?) : DataModel() {
        var originalJson: String? = null

        // 주문에 사용되는 상품 아이디
        var gamePid: String

        // 결제 대행사에 전달되는 상품 아이디
        var marketPid: String
        var currency: String

        /**
         * A missing or non-numeric "price" leaves 0.0; displayPrice is separate text and is not
         * derived from it.
         */
        var price: Double = 0.0
        var displayPrice: String

        init {
            if (jsonProductInfo == null || jsonProductInfo.isBlank()) {
                throw JSONException("jsonProductInfo is null")
            }
            originalJson = jsonProductInfo
            val productInfo: JSONObject = JSONObject(jsonProductInfo)
            gamePid = productInfo.optString("pid")
            marketPid = productInfo.optString("market_pid")
            currency = productInfo.optString("currency")
            price = productInfo.optDouble("price", 0.0)
            displayPrice = productInfo.optString("display_price")
        }

        override fun toString(): String {
            val sb: StringBuilder = StringBuilder()
            sb.append("[IAPProduct]")
            sb.append("\n    gamePid: " + gamePid)
            sb.append("\n    marketPid: " + marketPid)
            sb.append("\n    currency: " + currency)
            sb.append("\n    price: " + price)
            sb.append("\n    displayPrice: " + displayPrice)
            sb.append("\n")
            return sb.toString()
        }
    }

    /**
     * Plain holder with no parsing; toString nests the product's own multi-line output.
     */
    class IAPReceipt : DataModel {
        var product: IAPProduct? = null
        var iapTransactionId: String? = null
        var additionalInfo: String? = null

        constructor() {}
        constructor(product: IAPProduct?, iapTransactionId: String?, additionalInfo: String?) {
            this.product = product
            this.iapTransactionId = iapTransactionId
            this.additionalInfo = additionalInfo
        }

        override fun toString(): String {
            val sb: StringBuilder = StringBuilder()
            sb.append("[IAPReceipt]")
            sb.append("\n    product: " + product)
            sb.append("\n    iapTransactionId: " + iapTransactionId)
            sb.append("\n    additionalInfo: " + additionalInfo)
            sb.append("\n")
            return sb.toString()
        }
    }
}
