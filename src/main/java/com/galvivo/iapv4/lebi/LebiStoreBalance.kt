/*
 * Parses a balance JSON string into total, real and bonus counts and keeps the raw text for
 * toString; the constructor throws JSONException for a blank or malformed string.
 */
package com.galvivo.iapv4.lebi

import org.json.JSONException
import org.json.JSONObject

class LebiStoreBalance @Throws(JSONException::class)
constructor(jsonLebiBalanceInfo: String) {
    var originalJson: String = ""
        internal set(originalJsonLebiInfo) {
            field = originalJsonLebiInfo
        }

    var total: Int = 0
        internal set(total) {
            field = total
        }

    var real: Int = 0
        internal set(real) {
            field = real
        }

    var bonus: Int = 0
        internal set(bonus) {
            field = bonus
        }


    init {
        if(jsonLebiBalanceInfo.isBlank()) throw JSONException("jsonLebiBalanceInfo is null")
        originalJson = jsonLebiBalanceInfo
        val jsonObject = JSONObject(originalJson)

        // optInt yields 0 for a missing or non-numeric key, so only the parse of the whole string
        // can fail.
        total = jsonObject.optInt("total")
        real = jsonObject.optInt("real")
        bonus = jsonObject.optInt("bonus")
    }

    override fun toString(): String {
        return "LebiBalance Info: $originalJson"
    }
}
