/*
 * Turns a purchase JSON string into five string fields and keeps the original text as
 * originalJson. Outside this module the fields are read-only. Null, blank or malformed input makes
 * the constructor throw JSONException for the caller to handle.
 */
package com.galvivo.iapv4.oppo

import org.json.JSONException
import org.json.JSONObject

class OppoStorePurchaseInfo @Throws(JSONException::class) constructor( // 원본 JSON 문자열
        jsonPurchaseInfo: String?) {
    // OrderID (영수증 고유값)
    var orderId: String
        internal set

    // UID
    var uid: String
        internal set

    // Vendor ID
    var vid: String
        internal set

    // ProductID
    var productId: String
        internal set

    // OPPO UID
    var oppoUid: String
        internal set

    // 원본 JSON 문자열
    var originalJson: String
        internal set
    override fun toString(): String {
        return "OppoStore Purchase Info: $originalJson"
    }

    init {
        // JSONException 은 호출하는 쪽에서 처리함
        if (jsonPurchaseInfo.isNullOrBlank()) throw JSONException("jsonPurchaseInfo is null")
        originalJson = jsonPurchaseInfo
        // The JSONObject constructor throws JSONException on text that is not a JSON object, and
        // the declared @Throws passes it on.
        val oJsonPurchaseInfo = JSONObject(originalJson)

        // optString returns an empty string for an absent key instead of throwing, so a
        // well-formed object with missing keys still builds.
        orderId = oJsonPurchaseInfo.optString("orderId")
        uid = oJsonPurchaseInfo.optString("uid")
        vid = oJsonPurchaseInfo.optString("vid")
        productId = oJsonPurchaseInfo.optString("productId")
        oppoUid = oJsonPurchaseInfo.optString("oppoUid")
    }
}
