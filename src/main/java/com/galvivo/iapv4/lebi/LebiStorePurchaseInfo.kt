/*
 * Parses a purchase result JSON string into typed fields and keeps the raw text in originalJson
 * for logging and for receipts built from it.
 */
package com.galvivo.iapv4.lebi

import org.json.JSONException
import org.json.JSONObject

class LebiStorePurchaseInfo @Throws(JSONException::class) constructor(jsonPurchaseInfo: String?) {
    var originalJson : String
        internal set
    var uid : Long
        internal set
    var vid : Long
        internal set
    var tradeNo : Long
        internal set
    var billItemId : String
        internal set
    var gameName : String
        internal set
    var appId : String
        internal set
    var tradeMoney : Int
        internal set
    var tradeDate : String
        internal set
    var itemName : String
        internal set

    init {
        // Null or blank input throws JSONException, and other non-object text throws from
        // JSONObject. Absent keys become 0 for numbers and an empty string for text, so a tradeNo
        // of 0 can mean the key was missing.
        if (jsonPurchaseInfo.isNullOrBlank()) throw JSONException("jsonPurchaseInfo is null")
        originalJson = jsonPurchaseInfo
        val jsonObject = JSONObject(originalJson)
        uid = jsonObject.optLong("uid")
        vid = jsonObject.optLong("vid")
        tradeNo = jsonObject.optLong("tradeno")
        billItemId = jsonObject.optString("billitemid")
        gameName = jsonObject.optString("game_name")
        appId = jsonObject.optString("appid")
        tradeMoney = jsonObject.optInt("trademoney")
        tradeDate = jsonObject.optString("tradedate")
        itemName = jsonObject.optString("itemname")
    }

    override fun toString() = "LebiStore Purchase Info: $originalJson"
}
