/*
 * Builds a XIAOMI_APPSTORE receipt from a parsed XiaomiStorePurchaseInfo by copying its five
 * fields. From those fields it derives the values the base receipt declares: a JSON receipt body,
 * a unique id, a purchase log and bypass info. Failures while building JSON fall back to an empty
 * string or an empty object, so construction itself does not fail on them. toString and toJSON add
 * the same five fields to the base output.
 */
package com.galvivo.iapv4.xiaomi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class XiaomiStoreReceipt(product: IAPV4.IAPV4Product, xiaomiStorePurchaseInfo: XiaomiStorePurchaseInfo, additionalInfo: String?) :
    IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.XIAOMI_APPSTORE, product, 1) {

    val cpOrderId = xiaomiStorePurchaseInfo.cpOrderId

    /**
     * XiaomiStore의 추가 정보
     */
    val uid = xiaomiStorePurchaseInfo.uid
    val vid = xiaomiStorePurchaseInfo.vid
    val productCode = xiaomiStorePurchaseInfo.productCode
    val xiaomiUid = xiaomiStorePurchaseInfo.xiaomiUid

    /**
     * Any exception thrown while building the body gives "" instead, so callers must treat an
     * empty receipt string as a failed build.
     */
    override val hiveiapReceipt: String =
        kotlin.runCatching {
            val json = JSONObject()
            json.put(HiveKeys.KEY_cpOrderId, cpOrderId)
            json.put(HiveKeys.KEY_uid, uid)
            json.put(HiveKeys.KEY_vid, vid)
            json.put(HiveKeys.KEY_productCode, productCode)
            json.put(HiveKeys.KEY_xiaomiUid, xiaomiUid)
            json.toString()
        }.getOrDefault("")

    /**
     * uniqueId equals cpOrderId, so it is "" when the purchase JSON had no cpOrderId.
     */
    override val uniqueId: String = cpOrderId

    /**
     * The purchase log holds only vid. On an exception it falls back to an empty JSONObject rather
     * than a partly filled one.
     */
    override val purchaseLog: JSONObject = kotlin.runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchase_vid, vid)
        }
    }.getOrElse { JSONObject() }

    /**
     * Kotlin runs property initializers and init blocks in declaration order. setBypassInfo
     * therefore runs before the init block below, when this class has not yet assigned
     * additionalInfo.
     */
    override val bypassInfo: String = setBypassInfo()

    init {
        this.additionalInfo = additionalInfo
    }

    override fun toString(): String {
        val sb = StringBuilder(super.toString())
        sb.append("\n")
        sb.append("    cpOrderId: $cpOrderId")
        sb.append("\n")
        sb.append("    uid: $uid")
        sb.append("\n")
        sb.append("    vid: $vid")
        sb.append("\n")
        sb.append("    productCode: $productCode")
        sb.append("\n")
        sb.append("    xiaomiUid: $xiaomiUid")
        sb.append("\n")
        return sb.toString()
    }

    /**
     * JSONObject.put replaces existing keys, so these five values override any base entry that
     * uses the same key.
     */
    override fun toJSON(): JSONObject = super.toJSON().apply {
        put(HiveKeys.KEY_cpOrderId, cpOrderId)
        put(HiveKeys.KEY_uid, uid)
        put(HiveKeys.KEY_vid, vid)
        put(HiveKeys.KEY_productCode, productCode)
        put(HiveKeys.KEY_xiaomiUid, xiaomiUid)
    }
}
