package com.galvivo.iapv4.facebook

import org.json.JSONObject

/**
 * A purchase as the cloud-game store returns it; fields missing from the item become "" or 0.
 */
class FBCloudGamePurchase(item: JSONObject) {
    /**
     * The whole item is kept, including fields not read below. Receipts send this string.
     */
    val originalJson: String = item.toString()
    val productID: String = item.optString("productID")
    val purchaseToken: String = item.optString("purchaseToken")
    val paymentID: String = item.optString("paymentID")
    /**
     * A missing purchaseTime becomes 0.
     */
    val purchaseTime: Long = item.optLong("purchaseTime")
    val signedRequest: String = item.optString("signedRequest")
    val developerPayload: String = item.optString("developerPayload")

    override fun toString() = "[FBCloudGamePurchase] $originalJson"
}
