package com.galvivo.iapv4.facebook

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

/**
 * Wraps a cloud-game purchase; the signed request the store returned is what the server verifies.
 */
class FBCloudGameReceipt(
    product: IAPV4.IAPV4Product,
    val marketProduct: FBCloudGameProduct,
    val purchase: FBCloudGamePurchase
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.FACEBOOK_CLOUD_GAME, product, 1) {

    /**
     * A JSON failure yields an empty string, never an exception from the constructor.
     */
    override val hiveiapReceipt: String = runCatching {
        JSONObject().apply {
            // purchase_data holds the item as a JSON string, not a nested object.
            put(HiveKeys.KEY_purchase_data, purchase.originalJson)
            put(HiveKeys.KEY_signature, purchase.signedRequest)
        }.toString()
    }.getOrDefault("")

    // The payment id names one purchase; the token stands in when it is missing.
    override val uniqueId: String = purchase.paymentID.ifBlank { purchase.purchaseToken }

    /**
     * A JSON failure yields an empty object rather than an exception.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_productId, purchase.productID)
            put(HiveKeys.KEY_purchaseToken, purchase.purchaseToken)
            put(HiveKeys.KEY_purchaseTime, purchase.purchaseTime)
        }
    }.getOrDefault(JSONObject())

    // Declared after the fields it reads, because properties initialize in declaration order.
    override val bypassInfo: String = setBypassInfo()

    init {
        // This runs after the property initializers above, so bypassInfo is computed before
        // additionalInfo is set.
        this.additionalInfo = purchase.developerPayload
    }

    override fun toString() = super.toString() + "\n    purchase: $purchase\n"

    override fun toJSON() = super.toJSON().apply {
        // These are the same purchase fields as in hiveiapReceipt and purchaseLog, added to the
        // base JSON.
        put(HiveKeys.KEY_purchaseData, purchase.originalJson)
        put(HiveKeys.KEY_signature, purchase.signedRequest)
        put(HiveKeys.KEY_productId, purchase.productID)
        put(HiveKeys.KEY_purchaseToken, purchase.purchaseToken)
        put(HiveKeys.KEY_purchaseTime, purchase.purchaseTime)
    }
}
