/*
 * Parses a purchase JSON string into fields that code outside the module can only read, and keeps
 * the raw text for toString. Missing keys become empty strings, or false for the reorder flag, and
 * never cause an error.
 */
package com.galvivo.iapv4.vivo

import org.json.JSONException
import org.json.JSONObject

class VivoStorePurchaseInfo constructor(jsonPurchaseInfo: String?) {
    var originalJson: String
        internal set
    var transNo : String
        internal set
    var uid: String
        internal set
    var vid: String
        internal set
    var productId: String
        internal set
    var cpOrderNumber : String
        internal set
    var productPrice : String
        internal set
    var isReOrder : Boolean
        internal set

    init {
        // Blank input is rejected with the same exception type that JSONObject throws for
        // malformed text, so callers handle both cases with one catch.
        if (jsonPurchaseInfo.isNullOrBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }
        originalJson = jsonPurchaseInfo
        val jsonObject =
            JSONObject(
                originalJson
            )
        // optString returns an empty string for an absent key, so a purchase without transNo still
        // builds, with an empty ID.
        transNo = jsonObject.optString("transNo")
        uid = jsonObject.optString("uid")
        vid = jsonObject.optString("vid")
        productId = jsonObject.optString("productId")
        cpOrderNumber = jsonObject.optString("cpOrderNumber")
        productPrice = jsonObject.optString("productPrice")
        isReOrder = jsonObject.optBoolean("is_reorder", false)
    }

    override fun toString(): String {
        return "VivoStore Purchase Info: $originalJson"
    }
}
