/*
 * Turns a purchase JSON string into separate order, user and product fields, which only this
 * module can change afterwards. A null or blank input throws JSONException, and a missing key
 * becomes an empty string.
 */
package com.galvivo.iapv4.xiaomi

import org.json.JSONException
import org.json.JSONObject

class XiaomiStorePurchaseInfo(jsonPurchaseInfo: String?) {
    var originalJson: String
        internal set
    var cpOrderId: String
        internal set
    var uid: String
        internal set
    var vid: String
        internal set
    var productCode: String
        internal set
    var xiaomiUid: String
        internal set

    init {
        if (jsonPurchaseInfo.isNullOrBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }
        originalJson = jsonPurchaseInfo
        // Malformed JSON also throws JSONException here, from the JSONObject constructor, so the
        // object is never created half-filled.
        val jsonObject = JSONObject(originalJson)
        cpOrderId = jsonObject.optString("cpOrderId")
        uid = jsonObject.optString("uid")
        vid = jsonObject.optString("vid")
        // uid and vid also turn the literal text "null" into an empty string. productCode and
        // xiaomiUid keep whatever optString returned.
        if (uid.isBlank() || uid == "null") {
            uid = ""
        }
        if (vid.isBlank() || vid == "null") {
            vid = ""
        }
        productCode = jsonObject.optString("productCode")
        xiaomiUid = jsonObject.optString("xiaomiUid")
    }

    override fun toString(): String = "XiaomiStore Purchase Info: $originalJson"
}
