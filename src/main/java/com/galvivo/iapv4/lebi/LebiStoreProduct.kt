/*
 * Builds one store product from a JSON object string, reading each field with lenient opt
 * accessors, then maps some of those fields onto the generic MarketProduct properties.
 * toJSONObject writes back the same keys the constructor reads, so a product can be rebuilt from
 * its own output; toString lists the same fields for logging.
 */
package com.galvivo.iapv4.lebi

import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

class LebiStoreProduct @Throws(JSONException::class) constructor(jsonLebiStoreProductInfo: String) : MarketProduct() {

    var gameName: String
        internal set
    var lebi: Int
        internal set
    var rmb: Double
        internal set
    var usd: Double
        internal set
    var billItemId: String
        internal set
    var saleStatus: String
        internal set
    var itemName: String
        internal set
    var itemNameEn: String
        internal set
    var itemDiv: String
        internal set

    init {
        // Only a blank string is rejected here; text that is not a JSON object makes the
        // JSONObject constructor throw instead.
        if (jsonLebiStoreProductInfo.isBlank()) throw JSONException("jsonLebiStoreProductInfo is null")
        val jsonObject = JSONObject(jsonLebiStoreProductInfo)
        // Missing keys never throw: optString yields an empty string, optInt zero, and optDouble
        // the given 0.0.
        gameName = jsonObject.optString("game_name")
        lebi = jsonObject.optInt("lebi")
        rmb = jsonObject.optDouble("rmb", 0.0)
        usd = jsonObject.optDouble("usd", 0.0)
        billItemId = jsonObject.optString("billitemid")
        saleStatus = jsonObject.optString("sale_status")
        itemName = jsonObject.optString("item_name")
        itemNameEn = jsonObject.optString("item_name_en")
        itemDiv = jsonObject.optString("itemdiv")

        // The market price is the lebi count as a Double in currency LEBI, so lebi 120 gives
        // marketPrice 120.0; rmb and usd are not mapped, and marketDescription takes itemdiv.
        marketPid = billItemId
        marketCurrency = "LEBI"
        marketPrice = lebi.toDouble()
        marketTitle = itemName
        marketDescription = itemDiv
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("game_name", gameName)
        jsonObject.put("lebi", lebi)
        jsonObject.put("rmb", rmb)
        jsonObject.put("usd", usd)
        jsonObject.put("billitemid", billItemId)
        jsonObject.put("sale_status", saleStatus)
        jsonObject.put("item_name", itemName)
        jsonObject.put("item_name_en", itemNameEn)
        jsonObject.put("itemdiv", itemDiv)
        return jsonObject
    }

    override fun toString() =
        "LebiStoreProduct Info" +
        "\n game_name: " + gameName +
        "\n lebi: " + lebi +
        "\n rmb: " + rmb +
        "\n usd: " + usd +
        "\n billitemid: " + billItemId +
        "\n sale_status: " + saleStatus +
        "\n item_name: " + itemName +
        "\n item_name_en: " + itemNameEn +
        "\n itemdiv: " + itemDiv
}
