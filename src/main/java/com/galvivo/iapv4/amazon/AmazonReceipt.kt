/*
 * Wraps an Amazon Appstore purchase as an IAPV4 receipt. The constructor copies user and receipt
 * fields from the Amazon SDK objects into nullable strings. It then builds from them, keyed by
 * HiveKeys, a JSON string for hiveiapReceipt and a JSON object for purchaseLog. Property
 * initializers and init blocks run in declaration order, so the first init has to precede those
 * builders, or they would read nulls. uniqueId is the Amazon receipt id, and toJSON and toString
 * add the same fields to the parent's output.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class AmazonReceipt(
    product: IAPV4.IAPV4Product,
    additionalInfo: String?,
    userData: UserData,
    receipt: Receipt
) :
    IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.AMAZON_APPSTORE, product, 2) {

    var userId: String? = null
    var marketPlace: String? = null
    var receiptId: String? = null
    var sku: String? = null
    var productType: String? = null
    var purchaseDate: String? = null
    var cancelDate: String? = null

    init {
        userId = userData.userId
        marketPlace = userData.marketplace
        receiptId = receipt.receiptId
        sku = receipt.sku
        // The safe calls leave productType and the two dates null when the SDK gives none; the
        // enum name and Date.toString text are stored otherwise.
        productType = receipt.productType?.name
        purchaseDate = receipt.purchaseDate?.toString()
        cancelDate = receipt.cancelDate?.toString()
    }

    /**
     * Any exception while building is caught and yields an empty string, so construction does not
     * fail here.
     */
    private val _hiveiapReceipt: String = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_userId, userId)
            put(HiveKeys.KEY_marketPlace, marketPlace)
            put(HiveKeys.KEY_receiptId, receiptId)
            put(HiveKeys.KEY_sku, sku)
            put(HiveKeys.KEY_productType, productType)
            put(HiveKeys.KEY_purchaseDate, purchaseDate)
            put(HiveKeys.KEY_cancelDate, cancelDate)
        }.toString()
    }.getOrDefault("")

    /**
     * Reads the SDK receipt directly rather than the copied receiptId field; both come from the
     * same source.
     */
    private val _uniqueId: String = receipt.receiptId

    /**
     * Holds the same fields as _hiveiapReceipt, kept as an object; on failure it falls back to an
     * empty JSONObject.
     */
    private val _purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_userId, userId)
            put(HiveKeys.KEY_marketPlace, marketPlace)
            put(HiveKeys.KEY_receiptId, receiptId)
            put(HiveKeys.KEY_sku, sku)
            put(HiveKeys.KEY_productType, productType)
            put(HiveKeys.KEY_purchaseDate, purchaseDate)
            put(HiveKeys.KEY_cancelDate, cancelDate)
        }
    }.getOrDefault(JSONObject())

    /**
     * Computed once during construction, after the fields above are filled.
     */
    private val _bypassInfo: String = setBypassInfo()

    override val hiveiapReceipt: String
        get() = _hiveiapReceipt

    override val uniqueId: String
        get() = _uniqueId

    override val purchaseLog: JSONObject
        get() = _purchaseLog

    override val bypassInfo: String
        get() = _bypassInfo

    /**
     * This block runs after every initializer above it, so additionalInfo is only set once
     * _bypassInfo has been computed.
     */
    init {
        this.additionalInfo = additionalInfo
    }

    /**
     * Appends the Amazon fields to the parent's text, with blank lines separating the user,
     * receipt-id and product groups.
     */
    override fun toString(): String {
        val sb = StringBuilder(super.toString())
        sb.append("\n    userId: $userId")
        sb.append("\n    marketPlace: $marketPlace")
        sb.append("\n")
        sb.append("\n    receiptId: $receiptId")
        sb.append("\n")
        sb.append("\n    sku: $sku")
        sb.append("\n    productType: $productType")
        sb.append("\n    purchaseDate: $purchaseDate")
        sb.append("\n    cancelDate: $cancelDate")
        sb.append("\n")

        return sb.toString()
    }

    /**
     * Adds the same seven fields used for the receipt string to the parent's JSON object and
     * returns that object.
     */
    override fun toJSON() = super.toJSON().apply {
        put(HiveKeys.KEY_userId, userId)
        put(HiveKeys.KEY_marketPlace, marketPlace)
        put(HiveKeys.KEY_receiptId, receiptId)
        put(HiveKeys.KEY_sku, sku)
        put(HiveKeys.KEY_productType, productType)
        put(HiveKeys.KEY_purchaseDate, purchaseDate)
        put(HiveKeys.KEY_cancelDate, cancelDate)
    }


}
